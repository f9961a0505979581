/*
 * Keeps up to ten HCContext objects keyed by a file's full path, plus the most recently built one.
 * getHCContext first reuses that latest context when the requested file is in its use map, then
 * tries the cache, then builds a new context. As a change listener it closes and drops the cached
 * context of any changed file.
 */
package com.garvero.eclipse.model;

import com.garvero.cedarbridge.LegacyException;

import java.util.HashMap;

public class HCContextCache implements IRMWElementChangedListener{

	static final int MAX_CACHE_SIZE = 10;
	static HashMap cache = new HashMap(MAX_CACHE_SIZE);
	/**
	 * Checked before the cache, so any file found in this context's use map gets it back, even
	 * when that file is not the context's own source.
	 */
	static HCContext currentContext = null;
	
	public void elementChanged(RMWElementChangedEvent event){

		IRMWElement[] delta = event.getDelta().getDelta();
		if (delta == null)
			return;
		for (int i=0; i<delta.length; i++) {
			Object res = delta[i].getResource();
			IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(res);
			if ( provider != null && 
				 provider.isFile(res) && 
				 cache.containsKey(provider.getFullPath(res))) {
					 refresh(res);	
			}	
		}	
	}

	private void refresh(Object file) {
		IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(file);
		if (provider == null) 
			return;

		HCContext context = (HCContext) cache.get(provider.getFullPath(file));
		if (context != null) {
			context.Close();
			cache.remove(provider.getFullPath(file));
		}
	}

	public static HCContext getHCContext(Object file) {

		IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(file);
		if (currentContext != null && provider != null &&
			currentContext.getFileInfo(provider.getProjectRelativePath(file).toOSString().toLowerCase())!=null) {
				return currentContext;
		}
			
		if (provider == null) 
			return null;
		
		HCContext context = (HCContext) cache.get(provider.getFullPath(file));
		
		if ( context == null) {
			// When the cache is full it is not trimmed by one; every context is closed and the map
			// cleared, so e.g. the eleventh distinct file starts a cache holding only itself.
			if (cache.size() == MAX_CACHE_SIZE ) {
				Object[] ctxs = cache.values().toArray();
				for (int i=0; i<ctxs.length; i++) 
					((HCContext) ctxs[i]).Close();
				cache.clear();
			}
			
			try {
				context = new HCContext(file);
			} catch (LegacyException e) {
				// A failed build returns null and leaves the cache and currentContext unchanged.
				return null;
			}
			if (context != null) {
				currentContext = context;
				cache.put(provider.getFullPath(file),context);
				return context;
			} else 
				return null;
		} 
		return context;
	}
}
