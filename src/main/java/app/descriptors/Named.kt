package app.descriptors

import p9.f_2

interface Named : Descriptor {
    val name: f_2
}
