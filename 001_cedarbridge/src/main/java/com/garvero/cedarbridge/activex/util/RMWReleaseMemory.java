package com.garvero.cedarbridge.activex.util;

import org.eclipse.swt.widgets.Display;
import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class RMWReleaseMemory implements Runnable{
		/**
		 * Each call carries its pointer and operation into run in an instance of its own, so
		 * calls from several threads at once do not overwrite each other's. syncExec blocks the
		 * caller until run has finished on the display thread.
		 */
		DispatchPtr dp = null;
		String op = null;
		private RMWReleaseMemory(DispatchPtr dp, String op) {
			this.dp = dp;
			this.op = op;
		}
		
		public void run() {
			// With op null the pointer is only released; otherwise the named call is tried first.
			if(op != null){
				try{
					dp.invoke(op);
				}catch(COMException exc)
				{
					// failures of the cleanup call are ignored
				}
			}	
			// The pointer is released even when the call above failed.
			dp.close();
		}
		public static void Free(DispatchPtr dp) {
			if (dp != null) {
				Display.getDefault().syncExec(new RMWReleaseMemory(dp, null));
			}
		}

		/**
		 * Calls DeInit on the object on the display thread, then releases it.
		 * 
		 * @param dp
		 *            - dispatch pointer
		 */
		public static void DeInit(DispatchPtr dp) {
			if(dp != null) {
				Display.getDefault().syncExec(new RMWReleaseMemory(dp, "DeInit"));
			}
		}
		
		/**
		 * Calls CloseWorkspace on the object on the display thread, then releases it.
		 * 
		 * @param dp
		 *            - dispatch pointer
		 */
		public static void CloseWorkspace(DispatchPtr dp) {
			if(dp != null) {
				Display.getDefault().syncExec(new RMWReleaseMemory(dp, "CloseWorkspace"));
			}
		}
	}
