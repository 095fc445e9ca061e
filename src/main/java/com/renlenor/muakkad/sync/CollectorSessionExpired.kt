package com.renlenor.muakkad.sync

// Thrown when the collector token was rejected and could not be refreshed.
class CollectorSessionExpired : Exception()
