/*
 * Singleton function object taking a Requirement list; its invoke returns without doing anything.
 */
package fr.solrivo.smartguide.ui.activity

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement

internal object BeaconRequirementsCallback : Function1<List<Requirement>, Unit> {

    override fun invoke(it: List<Requirement>) {

    }
}
