/*
 * Mutable box holding a nullable value that callers may reassign later.
 */
package com.pelvevan.engine.model

class Optional<T>(var value: T?)
