/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What is kept of a logical project, by its name: its nature ids and its persistent properties, in
 * the file projects/&lt;name&gt;.properties of the stand-in's state location (key "natures": the ids
 * separated by ','; key "property.&lt;name&gt;": a property). Outside a running platform (tests) it is
 * kept in memory only. Every change is written at once and reported to the listeners.
 */
public final class ProjectStore {

	private static final String NATURES = "natures"; //$NON-NLS-1$

	private static final String PROPERTY = "property."; //$NON-NLS-1$

	private static final Map<String, ProjectStore> stores = new HashMap<>();

	private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private final String project;

	private final Properties values = new Properties();

	private ProjectStore(String project) {
		this.project = project;
		File file = file();
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				FttStubPlugin.log("Cannot read " + file, e); //$NON-NLS-1$
			}
		}
	}

	/** The store of the project of that name. */
	public static synchronized ProjectStore of(String project) {
		return stores.computeIfAbsent(project, ProjectStore::new);
	}

	/** Called after every change of any project's natures or properties. */
	public static void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public static void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	public synchronized String getProperty(String name) {
		return values.getProperty(PROPERTY + name);
	}

	/** Null removes the property. */
	public void setProperty(String name, String value) {
		synchronized (this) {
			if (value == null)
				values.remove(PROPERTY + name);
			else
				values.setProperty(PROPERTY + name, value);
			save();
		}
		changed();
	}

	/** The nature ids, in the order they were added. */
	public synchronized List<String> getNatureIds() {
		String ids = values.getProperty(NATURES, ""); //$NON-NLS-1$
		List<String> list = new ArrayList<>();
		for (String id : ids.split(",")) //$NON-NLS-1$
			if (id.length() > 0)
				list.add(id);
		return list;
	}

	public void addNatureId(String id) {
		synchronized (this) {
			List<String> ids = getNatureIds();
			if (ids.contains(id))
				return;
			ids.add(id);
			setNatureIds(ids);
		}
		changed();
	}

	public void removeNatureId(String id) {
		synchronized (this) {
			List<String> ids = getNatureIds();
			if (!ids.remove(id))
				return;
			setNatureIds(ids);
		}
		changed();
	}

	private void setNatureIds(List<String> ids) {
		if (ids.isEmpty())
			values.remove(NATURES);
		else
			values.setProperty(NATURES, String.join(",", ids)); //$NON-NLS-1$
		save();
	}

	private File file() {
		File dir = FttStubPlugin.getStateFolder();
		return dir == null ? null : new File(new File(dir, "projects"), project + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void save() {
		File file = file();
		if (file == null)
			return;
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, "Natures and persistent properties of the logical project " + project); //$NON-NLS-1$
		} catch (IOException e) {
			FttStubPlugin.log("Cannot write " + file, e); //$NON-NLS-1$
		}
	}

	private static void changed() {
		for (Runnable listener : listeners)
			listener.run();
	}
}
