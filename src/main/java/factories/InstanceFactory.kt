/*
 * ValueProvider subtype with no extra members, which a lambda can implement.
 */
package factories

import inject.ValueProvider

fun interface InstanceFactory : ValueProvider
