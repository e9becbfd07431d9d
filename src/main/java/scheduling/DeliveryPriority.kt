/*
 * Two delivery priorities, default and highest.
 */
package scheduling

enum class DeliveryPriority { DEFAULT, HIGHEST }
