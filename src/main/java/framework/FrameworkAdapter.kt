/*
 * Declares an empty marker interface with no members.
 */
package framework

interface FrameworkAdapter
