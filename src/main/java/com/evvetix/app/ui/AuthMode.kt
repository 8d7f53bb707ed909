/*
 * Two private modes, Login and Register, distinguishing the authentication flows.
 */
package com.evvetix.app.ui

private enum class AuthMode { Login, Register }
