package errortypes

/** Whom a reported error is for. */
enum class ErrorCategory { MAINTAINER }
