/*
 * A value pairing an integer id with a name, so equality compares both fields.
 */
package nz.co.valdevia.cocktailparty

data class PartyPerson(val id: Int, val name: String)
