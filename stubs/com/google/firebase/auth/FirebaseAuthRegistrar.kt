// Stand-in for the sign-in service's registrar: its component is what the container gives for the five Qualified.
package com.google.firebase.auth

import components.ComponentContainer
import components.Qualified

object FirebaseAuthRegistrar {
    fun `_lambda$getComponents$0`(
        first: Qualified,
        second: Qualified,
        third: Qualified,
        fourth: Qualified,
        fifth: Qualified,
        container: ComponentContainer,
    ): List<Any?> = listOf(first, second, third, fourth, fifth).map(container::get)
}
