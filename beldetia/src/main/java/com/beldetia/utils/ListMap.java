/*
 * Wraps a HashMap of ArrayLists; add creates a key's list on first use.
 */
package com.beldetia.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Several values under one key, in the order they were added. */
public class ListMap<K,V>{
	protected HashMap<K,List<V>> mMap=new HashMap<K,List<V>>();

	public void add(K key,V value){
		List<V> list=mMap.get(key);
		if(list==null)mMap.put(key,list=new ArrayList<V>());
		list.add(value);
	}

	/**
	 * Removes only the first equal value, and drops the key once its list is empty, so containsKey
	 * stays true only while a value remains.
	 */
	public void remove(K key,V value){
		List<V> list=mMap.get(key);
		if(list!=null){
			list.remove(value);
			if(list.isEmpty())mMap.remove(key);
		}
	}

	public boolean containsKey(K key){
		return mMap.containsKey(key);
	}

	/**
	 * Returns the live list, or null for an unknown key.
	 */
	public List<V> get(K key){
		return mMap.get(key);
	}
}
