// Stand-in for a sign-in service's failure (a host service, not rebuilt): an exception with its error code.
package auth

class AuthFailure(val errorCode: String, message: String) : Exception(message)
