package com.calbetra.securities.pasta;

/**
 * Default flat-rate tax credit percentages per country, as the program provides them.
 */
public interface PastaService
{
	Number getDividend(Object country);
	Number getInterest(Object country);
	Number getBonusShare(Object country);
}
