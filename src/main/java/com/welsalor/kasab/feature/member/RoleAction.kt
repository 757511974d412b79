package com.welsalor.kasab.feature.member

/** Aksi pengelolaan peran member. */
internal enum class RoleAction { MAKE_ADMIN, MAKE_SUPERVISOR, REMOVE_ROLES }
