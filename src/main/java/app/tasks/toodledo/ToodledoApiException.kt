package app.tasks.toodledo

/**
 * Toodledo answered with an error code instead of the data asked for.
 */
class ToodledoApiException : Exception()
