package fr.solrivo.smartguide.utils.logging

import ch.qos.logback.core.PropertyDefinerBase

import fr.solrivo.smartguide.utils.SharedPref

/**
 * This class defines a logging property from the application unique identifier
 */
class LoggingPropertyDefiner : PropertyDefinerBase()
{
	/**
	 * This method retrieves application unique identifier
	 *
	 * @return  Application unique identifier (string)
	 */
	override fun getPropertyValue(): String
	{
		// The !! throws if SharedPref.read returns null even though a default is passed.
		return SharedPref.read("applicationUniqueIdentifier", "defaultApplicationUniqueIdentifier")!!
	}
}
