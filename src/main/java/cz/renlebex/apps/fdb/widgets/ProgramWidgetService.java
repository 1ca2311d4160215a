/*
 * Hands the widget host a factory that builds one programme row per favourite station, passing the
 * request intent along for its widget id.
 */
package cz.renlebex.apps.fdb.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ProgramWidgetService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TvProgramRemoteViewsFactory(getApplicationContext(), intent);
	}

}
