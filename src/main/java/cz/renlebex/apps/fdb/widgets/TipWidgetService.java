/*
 * Hands the widget host a factory that builds today's TV tip rows, passing the request intent
 * along for its widget id.
 */
package cz.renlebex.apps.fdb.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TipWidgetService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TvTipRemoteViewsFactory(getApplicationContext(), intent);
	}

}
