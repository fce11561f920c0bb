/*
 * Holds one fixed server base URL behind a companion getter.
 */
package app.config2

class ApiConfig {
    companion object {
        private val baseUrl: String = "https://server.example"

        fun getBaseUrl(): String {
            return baseUrl
        }

    }
}
