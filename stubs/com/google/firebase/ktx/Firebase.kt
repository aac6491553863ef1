// Stand-in for Firebase (a service of its maker's that no registry here serves): the receiver of
// its Kotlin extensions.
package com.google.firebase.ktx

object Firebase
