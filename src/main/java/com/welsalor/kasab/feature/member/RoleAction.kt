package com.welsalor.kasab.feature.member

/** Aksi pengelolaan peran member. */
enum class RoleAction { MAKE_ADMIN, MAKE_SUPERVISOR, REMOVE_ROLES }
