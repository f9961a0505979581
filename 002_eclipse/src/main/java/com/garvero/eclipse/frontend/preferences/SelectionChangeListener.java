/*
 * Forwards each list selection event to the owning ComplexListFieldEditor, so the visible page
 * follows the selected entry.
 */
package com.garvero.eclipse.frontend.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class SelectionChangeListener extends SelectionAdapter {
		
		final ComplexListFieldEditor owner;
		
		SelectionChangeListener(ComplexListFieldEditor _owner){
			this.owner = _owner;
		}
		
		public void widgetSelected(SelectionEvent e) {
			owner.selectionChanged();
		}
	}
