/*
 * A general tree node that stores its children in insertion order and looks them up by name. The
 * builder and the clone helpers create these nodes and fill them through add, which records each
 * child's name beside it. get and get with a value read those two lists back, while getChildren
 * and getAll hand out copies.
 */
package br.gov.tordetra.midas.negocio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MidasReportElementParent implements MidasReportElement {

	Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * keys and values are parallel: index i of keys holds the name values[i] had when it was
	 * added, so renaming a child later does not change how get finds it.
	 */
	List<String> keys = new ArrayList<String>();
	List<MidasReportElement> values = new ArrayList<MidasReportElement>();
	MidasReportElement parent;

	String name;
	String value;

	public MidasReportElementParent(String name, String value, MidasReportElement parent) {
		if (name == null) {
			throw new IllegalArgumentException("The report element name can't be null");
		}
		this.name = name;
		this.value = value;
		this.parent = parent;
	}

	public Collection getChildren() {
		//defensive copy
		return new ArrayList<MidasReportElement>(values);
	}

	/**
	 * The child's own parent link is not changed here.
	 */
	public void add(MidasReportElement child) {
		keys.add(child.getName());
		values.add(child);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}
	
	public List get(String name) {
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("The name must be specified.");
		}
		// The node's own name wins over its children: if children named a sit under a node also
		// named a, get("a") returns only the node itself.
		if (name.equals(getName())) {
			return Arrays.asList(this);
		}
		// A dot returns a copy of all children.
		if (name.equals(".")) {
			return getAll();
		}
		if (!keys.contains(name)) {
			return Collections.emptyList(); // Precisaria de um Null Object?
		}

		List<MidasReportElement> l = new ArrayList<MidasReportElement>();
		// For example, keys [a, b, a] and get("a") yield values[0] and values[2], in that order.
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).equals(name)) {
				l.add(values.get(i));
			}
		}
		return l;
	}

	public List get(String name, final String value) {
		// mutable copy, since get(name) may return a fixed-size list
		List children = new ArrayList(get(name));
		
		CollectionUtils.filter(children, new Predicate(){

			public boolean evaluate(Object child) {				
				// StringUtils.equals treats two nulls as equal, so a null value matches the
				// children that have no value.
				return StringUtils.equals(((MidasReportElement)child).getValue(), value);
			}
			
		});
		return children;
	}
	
	
	public List<MidasReportElement> getAll() {
		return (List) getChildren();
	}

	public MidasReportElement parent() {
		return parent;
	}
	
	@Override
	public String toString() {		
		return "MidasReportElementParent [name=" + name + ", value=" + value + ", childrenCount:"
				+ values.size() + "]";
	}	
}
