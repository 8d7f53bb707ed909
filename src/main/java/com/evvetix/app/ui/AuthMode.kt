/*
 * Two modes, Login and Register, distinguishing the authentication flows.
 */
package com.evvetix.app.ui

internal enum class AuthMode { Login, Register }
