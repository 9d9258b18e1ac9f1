/*
 * Declares an empty marker interface with no members.
 */
package lifecycle

interface LifecycleOwner
