/*
 * Plain holder for one search's inputs: criterion node, scope code and description, model, query
 * description, selected resources, attributes and per-project nature and repository pairs. It has
 * no logic.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.cedarbridge.hypercode.HCModel;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.eclipse.nature.RMWNature;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class SearchQueryData
{
	/**
	 * Scope codes 1 to 3; 3 equals 1 OR 2, so they are distinct codes rather than combinable bits.
	 */
	public static final short SCOPE_WORKSPACE=0x01;
	public static final short SCOPE_ENCLOSING_PROJECTS=0x02;
	public static final short SCOPE_SELECTED_RESOURCES=0x03;
	
	public class ProjectInformation
	{
		public RMWNature qNature;
		public Repository qRepository;
	}
	public Node Criterion;
	public short SearchScope;
	public String ScopeDescription;
	public Node ModelNode;
	public HCModel HcModel;
	public String QueryDescription;
	public ArrayList SelectedResources;
	public ArrayList Attributes;
	public ProjectInformation[] ProjectData;
}
