package app.permission

/**
 * Runtime permissions that an option needs, with the string resource that explains them.
 */
class PermissionRequirement(val messageResId: Int, vararg val permissions: String)
