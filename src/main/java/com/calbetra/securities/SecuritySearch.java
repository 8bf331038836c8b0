/*
 * Collects search criteria for securities: a name pattern or an identifier, an optional type list,
 * currency, price bounds and several boolean filters. SearchMode.matchAny fills the criteria from
 * a model and field keys by trying each mode in declaration order, and the first mode that finds
 * its key value sets itself as the mode; getSearchKey then returns the pattern or the identifier
 * according to that mode.
 */
package com.calbetra.securities;

import com.calbetra.data.DataModel;
import com.calbetra.data.Context;
import com.calbetra.model.Model;
import com.calbetra.securities.model.SecurityFields;
import com.calbetra.util.CollectionUtils;
import com.calbetra.util.FieldLookup;
import com.calbetra.util.TextUtils;

import java.util.Collection;
import java.util.List;

public class SecuritySearch 
{
	/**
	 * A type value equal to this adds no type filter in BY_NAME.
	 */
	private static final String ALL_VALUE = "ALL";
	
	public enum SearchMode 
	{
		BY_VALOR		(true) 
		{ 
			@Override
			protected boolean tryMatch(SecuritySearch search, Model model, DataModel cond, Context src, SecurityFields fields, boolean withDetails)
			{
				// The value found under the valor key is stored through setIsin, so the isin field
				// and getSearchKey carry it in this mode.
				Object value = FieldLookup.lookup(model, cond, src, fields.valueKey());
				if (value != null) {
					search.setIsin(TextUtils.asText(value));
					search.setMode(this);
					return true;
				}
				else 
					return false; 
			}
		}, 

		BY_ISIN			(true) 
		{
			@Override
			protected boolean tryMatch(SecuritySearch search, Model model, DataModel cond, Context src, SecurityFields fields, boolean withDetails)
			{
				Object isin = FieldLookup.lookup(model, cond, src, fields.isinKey()); 
				if (isin != null) {
					search.setIsin(TextUtils.asText(isin)); 
					search.setMode(this);
					return true;
				}
				else 
					return false;
			}
		}, 
		
		BY_NAME			(false) 
		{
			@Override
			protected boolean tryMatch(SecuritySearch search, Model model, DataModel cond, Context src, SecurityFields fields, boolean withDetails)
			{
				// The name value is cast to String, so a non-String value throws
				// ClassCastException; currency is set even when null, overwriting an earlier
				// value.
				String name = (String)FieldLookup.lookup(model, cond, src, fields.nameKey());
				if (name != null) { 
					search.setNamePattern(TextUtils.asText(name));
					search.setMode(this);
					
					String currency = (String)FieldLookup.lookup(model, cond, src, fields.currencyKey());
					search.setCurrency(currency);
					
					String typeName = (String)FieldLookup.lookup(model, cond, src, fields.typeKey());
					if (typeName != null && !ALL_VALUE.equals(typeName))
						search.addType(Instrument.SecurityType.fromCode(typeName));

					// Price bounds and price are looked up only when withDetails is passed in;
					// otherwise the search keeps whatever they held.
					if (withDetails) {
						Number minPrice = (Number)FieldLookup.lookup(model, cond, src, fields.minPriceKey());
						search.setMinPrice(minPrice);
						
						Number maxPrice = (Number)FieldLookup.lookup(model, cond, src, fields.maxPriceKey());
						search.setMaxPrice(maxPrice);
						
						Number price = (Number)FieldLookup.lookup(model, cond, src, fields.priceKey());
						search.setPrice(price);
					}
					return true;
				}
				else 
					return false;
			}
		}; 
	
		/**
		 * True for the identifier modes, false for BY_NAME; getSearchKey uses it to choose between
		 * identifier and pattern.
		 */
		private SearchMode(boolean detailed) {
			this.detailed = detailed;
		}
		
		public boolean isDetailed() {
			return detailed;
		}
		private boolean detailed;
		
		protected abstract boolean tryMatch(SecuritySearch search, Model model, DataModel cond, Context src, SecurityFields fields, boolean withDetails);
		
		public static boolean matchAny(SecuritySearch s, Model model, DataModel cond, Context src, SecurityFields fields, boolean withDetails) {
			// Modes are tried as BY_VALOR, BY_ISIN, BY_NAME and the loop stops at the first match,
			// so a valor value hides an ISIN or name; with no match the search is left unchanged
			// and false is returned.
			for (SearchMode m : values()) {
				if (m.tryMatch(s, model, cond, src, fields, withDetails))
					return true; 
			}
			return false;
		}
	}

	//================================================================================================================
	
	public String getNamePattern() {
		return namePattern;
	}
	
	public void setNamePattern(String s) 
	{
		// Escapes % and _ so they match literally, keeps only the text before a '*' unless it is
		// the first character, turns remaining '*' into %, and wraps the result in %; e.g.
		// "abc*def" gives "%abc%", "*ab*c" gives "%ab%c%", and an empty string gives "%". Null
		// stays null.
		if (s != null) {
			s = s.trim().replace("%", "\\%").replace("_", "\\_");
			if (s.indexOf('*') >= 0) {
				int p = s.indexOf('*');
				if (p > 0) {
					s = s.substring(0, p);
				}
			}
			s = s.replace('*', '%');
			if (!s.startsWith("%"))
				s = '%' + s;
			if (!s.endsWith("%"))
				s = s + '%';
		}
		namePattern = s;
	}
	private String namePattern;

	public List<Instrument.SecurityType> getTypes() {
		return types;
	}
	public void setTypes(List<Instrument.SecurityType> types) {
		this.types = types;
	}
	public void replaceTypes(Instrument.SecurityType[] types) {
		// The old list is cleared in place before the new types are added, so a list obtained
		// earlier from getTypes is cleared too.
		if (this.types != null) this.types.clear();
		this.types = CollectionUtils.addAll(this.types, types);
	}
	public void addType(Instrument.SecurityType type) {
		this.types = CollectionUtils.add(this.types, type);
	}
	public void addTypes(Collection<Instrument.SecurityType> types) {
		this.types = CollectionUtils.addAll(this.types, types);
	}
	public void appendTypes(Instrument.SecurityType[] types) {
		this.types = CollectionUtils.addAll(this.types, types);
	}
	private List<Instrument.SecurityType> types;
	
	public boolean isOnlyActive() {
		return onlyActive;
	}
	public void setOnlyActive(boolean onlyActive) {
		this.onlyActive = onlyActive;
	}
	private boolean onlyActive;
	
	public boolean isListed() {
		return listed;
	}
	public void setListed(boolean listed) {
		this.listed = listed;
	}
	private boolean listed;
	
	public boolean isCallable() {
		return callable;
	}
	public void setCallable(boolean callable) {
		this.callable = callable;
	}
	private boolean callable;
	
	public boolean isWithDetails() {
		return withDetails;
	}
	public void setWithDetails(boolean withDetails) {
		this.withDetails = withDetails;
	}
	private boolean withDetails;
	
	public Number getMinPrice() {
		return minPrice;
	}
	public void setMinPrice(Number minPrice) {
		this.minPrice = minPrice;
	}
	private Number minPrice;
	
	public Number getMaxPrice() {
		return maxPrice;
	}
	public void setMaxPrice(Number maxPrice) {
		this.maxPrice = maxPrice;
	}
	private Number maxPrice;
	
	public Number getPrice() {
		return price;
	}
	public void setPrice(Number price) {
		this.price = price;
	}
	private Number price;
	
	public SearchMode getMode() {
		return mode;
	}
	public void setMode(SearchMode mode) {
		this.mode = mode;
	}
	private SearchMode mode;
	
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	private String currency;

	public String getIsin() {
		return isin;
	}
	public void setIsin(String isin) {
		this.isin = isin;
	}
	private String isin;
	
	public String getSearchKey() {
		// Name mode gives the pattern; identifier modes and an unset mode give the isin field.
		if (mode != null && !mode.isDetailed())
			return namePattern;
		else
			return isin;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	private boolean enabled;
}
