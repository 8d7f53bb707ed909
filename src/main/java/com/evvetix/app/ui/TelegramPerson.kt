/*
 * One person found through the Telegram bridge bot: the bridge's id and the display name.
 */
package com.evvetix.app.ui

data class TelegramPerson(val id: String, val name: String)
