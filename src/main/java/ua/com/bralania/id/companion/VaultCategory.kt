/*
 * Defines four kinds of vault entry as a plain enum.
 */
package ua.com.bralania.id.companion

enum class VaultCategory {
    LOGIN, SECURE_NOTE, PAYMENT_CARD, SERVER_KEY
}
