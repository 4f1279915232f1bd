package sdk.internal.flow.results.domain.service

/**
 * How the results screen treats an error response.
 */
class ErrorResponsePolicy
