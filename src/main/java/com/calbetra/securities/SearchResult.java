/*
 * The read side of a search outcome: the returned instruments and counts, plus views that group
 * them by institution.
 */
package com.calbetra.securities;

import java.util.List;

/**
 * Outcome of a criteria search.
 */
public interface SearchResult 
{
	List<Instrument>	getResults		();
	int					getMatchCount	();
	int					getResultsLimit	();
	boolean				isDiscarded		();
	List<InstitutionInfo>	getInstitutions	();
	List<Instrument>	getSecuritiesOf	(InstitutionInfo inst);
}
