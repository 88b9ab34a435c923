/*
 * Fetches the references of the templates that the given session may instantiate from the instance
 * control and wraps each one in a localised view for the stored locale. As a producing runnable,
 * its list is handed to a consumer, as the templates view does.
 */
package de.bellero.adept2.ui.processlistview;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.threading.ProducingRunnable;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class InstantiableTemplatesReader implements ProducingRunnable<List<TemplateReference>, Exception> {

	protected final SessionToken session;

	protected final InstanceControl instCtrl;

	protected final LocalisationFactory locFac;

	private final Locale locale;

	public InstantiableTemplatesReader(SessionToken session, InstanceControl instCtrl,
			LocalisationFactory locFac, Logger logger, Locale locale) {
		this.session = session;
		this.instCtrl = instCtrl;
		this.locFac = locFac;
		this.locale = locale;
	}

	@Override
	public List<TemplateReference> call() {
		List<TemplateReference> ret = new LinkedList<TemplateReference>();
		for (TemplateReference templateRef : instCtrl.getInstantiableTemplateReferences(session, false)) {
			// Each reference is replaced by its localised view, so the result keeps the source
			// count and order; an empty source gives an empty list.
			ret.add(locFac.createLocalisedView(TemplateReference.class, templateRef, locale));
		}
		return ret;
	}

}
