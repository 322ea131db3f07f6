// Stand-in for the outside processing step that no registry serves: it only holds its kind.
package com.google.firebase.firestore

class z0_2(val kind: Int)
