package com.renlenor.muakkad.data

/**
 * Exception carrying the HTTP status code returned by a token exchange.
 */
class GoogleTokenExchangeException(val statusCode: Int) :
    Exception("Supabase token exchange returned HTTP $statusCode")
