package app.tasks.toodledo

/**
 * Toodledo answered with an error code instead of the data asked for; the message is its errorDesc.
 */
class ToodledoApiException(message: String?) : Exception(message)
