/*
 * RegisterFlowError with code 33, passing along the Throwable the block creates at construction.
 */
package app.error

class RegisterStepError33(
    block: () -> Throwable
) : RegisterFlowError(33, block())
