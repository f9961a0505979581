/*
 * Content provider for the RepositoryView root level: getElements ignores its input and returns
 * the root entities from RMWGlobalOptions as an array. If reading them throws LegacyException, the
 * error is logged and null is returned.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.options.RMWGlobalOptions;
import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

final class RootEntitiesContentProvider extends BaseWorkbenchContentProvider
{
	final RepositoryView repositoryView;
	RootEntitiesContentProvider(RepositoryView repositoryView)
	{
		super();
		this.repositoryView = repositoryView;
	}
	public Object[] getElements(Object inputElement)
	{
		Object[] filterElements = null;
		try
		{
			filterElements = RMWGlobalOptions.getRootEntities().toArray();
		}
		catch(LegacyException e)
		{
			RMWEclipsePlugin.log(e);
		}
		return filterElements;
	}
}
