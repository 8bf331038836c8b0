/*
 * A mutable holder for the outcome of one search, filled by the constructor or the setters and
 * read through SearchResult. Besides the stored fields it derives two views of the result list:
 * the distinct institutions of its instruments, in order, and the instruments that belong to one
 * institution. Both views scan the list anew on each call and return new lists, so a list passed
 * to setResults shows in later calls.
 */
package com.calbetra.securities;

import com.calbetra.util.ToStringHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Outcome of a criteria search: the returned instruments, the total match count, the limit, and a
 * discarded flag shown as resultsWereDiscarded.
 */
public class BasicSearchResult implements SearchResult {
	
	/**
	 * Stored as given and not copied; it may be null, which toString and both derived views treat
	 * as empty.
	 */
	private List<Instrument> results;
	private int matchCount;
	private int resultsLimit;
	private boolean discarded;
	
	public BasicSearchResult(List<Instrument> results, int matchCount, int resultsLimit, boolean discarded) {
		this.results = results;
		this.matchCount = matchCount;
		this.resultsLimit = resultsLimit;
		this.discarded = discarded;
	}

	@Override
	public List<Instrument> getResults() {
		return results;
	}
	public void setResults(List<Instrument> results) { 
		this.results = results;
	}

	@Override
	public int getMatchCount() { 
		return matchCount; 
	}
	public void setMatchCount(int matchCount) {
		this.matchCount = matchCount;
	}

	@Override
	public int getResultsLimit() { 
		return resultsLimit; 
	}
	public void setResultsLimit(int resultsLimit) {
		this.resultsLimit = resultsLimit;
	}

	@Override
	public boolean isDiscarded() { 
		return discarded; 
	}
	public void setDiscarded(boolean discarded) {
		this.discarded = discarded;
	}

	/**
	 * Returns distinct institutions in result order, deduplicated by INSTITUTION_ID, so the first
	 * instrument's institution wins. All institutions with a null id collapse into one.
	 */
	@Override
	public List<InstitutionInfo> getInstitutions() {
		List<InstitutionInfo> instis = new ArrayList<InstitutionInfo>();
		// Only membership matters here, and ids are compared with equals, so Integer 7 and String
		// "7" count as two institutions.
		Set<Object> instiIds = new LinkedHashSet<Object>();
		if (results!=null && results.size() > 0) {
			for (Instrument sec : results) {
				InstitutionInfo inst = sec.getInstitution();
				if (sec != null && inst != null) {
					// Example: institutions with ids 7, 9, 7 give [7, 9], keeping the first
					// InstitutionInfo seen with id 7.
					if (!instiIds.contains(inst.getAttribute(InstitutionInfo.KEY_INSTITUTION_ID))) {
						instis.add(inst);
						instiIds.add(inst.getAttribute(InstitutionInfo.KEY_INSTITUTION_ID));
					}
				}
			}
		}
		return instis;
	}

	@Override
	public List<Instrument> getSecuritiesOf(InstitutionInfo inst) {
		List<Instrument> result = new ArrayList<Instrument>();
		Object instId = inst.getAttribute(InstitutionInfo.KEY_INSTITUTION_ID);
		if (inst == null || instId == null) return result;
		if (results!=null && results.size() > 0) {
			for (Instrument sec : results) {
				// Reads the id from the instrument's own attributes, not from its InstitutionInfo,
				// and compares the two ids as strings, so 7 matches "7"; an instrument with no id
				// never matches.
				Object id = sec.getAttribute(InstitutionInfo.KEY_INSTITUTION_ID);
				if (id != null && String.valueOf(id).equals(String.valueOf(instId))) {
					result.add(sec);
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// resultCount is 0 when results is null.
		return ToStringHelper.describe(this, new Object[] {
				"resultCount", results == null ? 0 : results.size(), 
				"matchCount", matchCount, 
				"resultsLimit", resultsLimit, 
				"resultsWereDiscarded", discarded});
	}
}
