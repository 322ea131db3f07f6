/*
 * ValueProvider subtype that adds no members of its own.
 */
package providers

import inject.ValueProvider

interface LazyProvider : ValueProvider
