/*
 * Builds an HTML tooltip summary for one security row, picks the online or offline securities
 * database, writes staged change values back into the data model and maps message keys to message
 * codes. getSecuritySummary calls the append methods in a fixed order on one shared buffer. Each
 * append method returns whether it wrote a section, and the summary is returned only if at least
 * one did. getPrintableValue, formatValue and formatDate turn dates and numbers into text.
 * translate and formatMessage look up localized text and mark a missing key as "!key!". Subclasses
 * supply the revenue section and the list title.
 */
package com.calbetra.securities.model.adapter;

import com.calbetra.core.Delegate;
import com.calbetra.core.delegate.DelegateLocator;
import com.calbetra.core.delegate.VersionDescriptor;
import com.calbetra.data.DataModel;
import com.calbetra.data.Context;
import com.calbetra.data.GroupException;
import com.calbetra.updates.Updates;
import com.calbetra.model.ValueNode.UpdateSource;
import com.calbetra.model.action.Action;
import com.calbetra.model.adapter.AbstractModelAdapter;
import com.calbetra.model.constraints.Constraints;
import com.calbetra.model.constraints.FractionConstraints;
import com.calbetra.model.constraints.IntegerConstraints;
import com.calbetra.model.constraints.ValueTextConstraints;
import com.calbetra.securities.ISecuritiesDB;
import com.calbetra.securities.model.SecurityFields;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.model.SecurityWorkingArea;
import com.calbetra.securities.pasta.MessageCodes;
import com.calbetra.securities.pasta.MessageCodes.MessageCodeKind;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;

public abstract class AbstractSecuritiesListAdapter
	extends
		AbstractModelAdapter
	implements
		ISecuritiesListAdapter
{
	/**
	 * Format for quantity, values and prices, rounding to integer value
	 */
	protected final static NumberFormat integerFormat = NumberFormat.getIntegerInstance( Locale.getDefault() );

	/**
	 * Format for quantity, values and prices, rounding to three decimal places
	 */
	protected final static NumberFormat decimalFormat = NumberFormat.getNumberInstance( Locale.getDefault() );
	
	/**
	 * Format for quantity, values and prices, rounding to an appropriate number of decimal places
	 */
	protected NumberFormat valueFormat = NumberFormat.getNumberInstance( Locale.getDefault() );
	
	/**
	 * Both bounds are fixed at three digits, so 2.5 prints as 2.500 and 1.2345 rounds to three
	 * places (separators follow the default locale).
	 */
	static
	{
		decimalFormat.setMinimumFractionDigits( 3 );
		decimalFormat.setMaximumFractionDigits( 3 );
	}
	
	protected static final String quantityKey = "quantity";
	/**
	 * A row's reason value is appended to this prefix to form a resource key, so a reason R is
	 * looked up as "printing.securitiesChangeReason.R".
	 */
	protected static final String changeReasonKeyPrefix = "printing.securitiesChangeReason.";

	protected static final String additionDivestitureTitleKey = "tooltip.securitiesDA1.additionDivestitureTitle";
	protected static final String additionDivestitureDateKey = "tooltip.securitiesDA1.additionDivestitureDate";
	protected static final String additionDivestitureFaceValueQuantityKey = "tooltip.securitiesDA1.additionDivestitureFaceValueQuantity";
	protected static final String additionDivestitureReasonKey = "tooltip.securitiesDA1.additionDivestitureReason";

	protected static final String revenueTitleKey = "tooltip.securitiesDA1.revenueTitle";
	protected static final String revenueDateKey = "tooltip.securitiesDA1.revenueDate";
	protected static final String revenueQuantityAtDueDateKey = "tooltip.securitiesDA1.revenueQuantityAtDueDate";
	protected static final String revenueBaseOriginalCurrencyKey = "tooltip.securitiesDA1.revenueBaseOriginalCurrency";
	protected static final String revenueFaceValueAtDueDateKey = "tooltip.securitiesDA1.revenueFaceValueAtDueDate";
	protected static final String revenueRevenueAKey = "tooltip.securitiesDA1.revenueRevenueA";

	protected static final String additionalDetailsTitleKey = "tooltip.securitiesDA1.additionalDetailsTitle";
	protected static final String observationsTitleKey = "tooltip.securitiesDA1.observationsTitle";
	
	protected static final String bfpHeaderKey = "tooltip.securities.BFP.header";
	protected static final String bfpAdditionPieceKey = "tooltip.securities.BFP.addition.piece";
	protected static final String bfpAdditionFaceValueKey = "tooltip.securities.BFP.addition.faceValue";
	protected static final String bfpDivestiturePieceKey = "tooltip.securities.BFP.divestiture.piece";
	protected static final String bfpDivestitureFaceValueKey = "tooltip.securities.BFP.divestiture.faceValue";
	protected static final String bfpFooterKey = "tooltip.securities.BFP.footer";
	/**
	 * The %s is filled with the row's BFP format value, or with faceValueKey when that value is
	 * null, giving "tooltip.securities.BFP.faceValue".
	 */
	protected static final String bfpFormatKey = "tooltip.securities.BFP.%s";
	
	protected static final String blockedEmployeeShareTitleKey = "tooltip.securitiesDA1.blockedEmployeeShareTitle";
	protected static final String blockedEmployeeShareDescriptionKey = "tooltip.securitiesDA1.blockedEmployeeShareDescription";
	
	protected static final String faceValueKey = "faceValue";
	
	/**
	 * Set once by the constructor and read through the getters below: getValues gives keys for
	 * readValue, getFields names data-model fields, and getColumns names the per-row fields that
	 * the summary reads.
	 */
	private SecurityTable values;
	private SecurityFields fields;
	private SecurityWorkingArea columns;
	
	public AbstractSecuritiesListAdapter( SecurityTable securityTable, SecurityFields securityFields, SecurityWorkingArea workingArea )
	{
		values = securityTable;
		fields = securityFields;
		columns = workingArea;
	}
	
	/**
	 * Looks the delegate up again on every call; nothing is cached here.
	 */
	public Delegate getHandle() {
		return DelegateLocator.locate( getVersionKey() );
	}


	/**
	 * The version number comes from getFields(). A true online flag selects the online database
	 * and an offline database is never tried as a fallback. Otherwise the offline one is used only
	 * if hasOfflineDB() says it exists. Every failing path logs and returns null.
	 */
	protected ISecuritiesDB getSecuritiesDB( DataModel data )
	{
		VersionDescriptor securitiesVersionDescriptor = DelegateLocator.locate( getFields().getVersionNumber() );
		if ( securitiesVersionDescriptor == null )
		{
			getLogger().error( "#getSecuritiesDB: no securities version descriptor found for {}", getFields().getVersionNumber() );
			return null;
		}

		if ( isOnline( data ) )
		{
			ISecuritiesDB onlineDB = securitiesVersionDescriptor.getOnlineDB();
			if ( onlineDB != null ) return onlineDB;
			getLogger().error( "#getSecuritiesDB: no online db available for {}", getFields().getVersionNumber() );
			
		}
		else
		{
			if ( securitiesVersionDescriptor.hasOfflineDB() )
				return securitiesVersionDescriptor.getOfflineDB();
			getLogger().error( "#getSecuritiesDB: no offline db available for {}", getFields().getVersionNumber() );
		}
		return null;
	}

	/**
	 * Only Boolean.TRUE counts as online; null, false or a non-Boolean value all select the
	 * offline database.
	 */
	protected boolean isOnline( DataModel data )
	{
		return Boolean.TRUE.equals( getValue( data, getFields().getOnlineFlagField() ) );
	}
	
	public SecurityTable getValues()
	{
		return this.values;
	}

	public SecurityFields getFields()
	{
		return this.fields;
	}
	
	public SecurityWorkingArea getColumns()
	{
		return this.columns;
	}

	/**
	 * Exactly one identifying value is copied, by precedence handle, then position, then quantity.
	 * For example, a null handle and a position of 3 write 3 to the position field and ignore
	 * quantity. The handle is written as a string, while the others are passed as read.
	 */
	public void applyChangeValues( DataModel data )
	{
		Updates events = new Updates();
		Object handleEntry = readValue( getValues().getHandleKey() );
		if ( handleEntry != null )
		{
			applyValue( data, getFields().getHandleField(), handleEntry.toString(), events );
		}
		else
		{
			Object positionEntry = readValue( getValues().getPositionKey());
			if ( positionEntry != null )
				applyValue( data, getFields().getPositionField(), positionEntry, events );
			else
			{
				Object quantityEntry = readValue( getValues().getQuantityKey());
				if ( quantityEntry != null )
					applyValue( data, getFields().getQuantityField(), quantityEntry, events );
			}
		}
		
		// Runs on every call, even when the staged change value is null.
		applyValue( data, getFields().getChangeField(), readValue( getValues().getChangeKey()), events );
		// Clears the staged change key only after it has been read above. Swapping these two steps
		// would copy null into the change field.
		applyValue( getValues().getChangeKey(), null, events, UpdateSource.INTERNAL );
	}

	@Override
	public String getSecuritySummary( Context context, Locale locale )
			throws GroupException
	{
		// The opening tags are written before anyone knows whether a section exists, so
		// hasCustomContent, not the buffer length, decides the result.
		StringBuffer buffer = new StringBuffer( "<html><body marginheight=\"10pt\" marginwidth=\"10pt\" >" );
		boolean hasCustomContent = false;
		try
		{
			boolean includeRevenueDetails = isIncludedInSummary( context );
			
			hasCustomContent |= appendComment( buffer, context );
			
			hasCustomContent |= appendAdditionDivestitureDetails( buffer, context, locale );
			
			// The revenue section is the only one gated by the row's summary flag.
			if ( includeRevenueDetails )
				hasCustomContent |= appendRevenueDetails( buffer, context );
			
			hasCustomContent |= appendAdditionalDetails( buffer, context );
			
			hasCustomContent |= appendObservations( buffer, context );
			
			hasCustomContent |= appendBlockedEmployeeShare( buffer, context );
			
			buffer.append( "</body></html>" );
		}
		catch ( Exception e )
		{
			// Any exception is logged and swallowed. The sections written so far are still
			// returned if one of them reported content, without the closing tags.
			getLogger().error( "#getSecuritySummary: error", e );
		}
		// Null means no append method wrote anything.
		return hasCustomContent ? buffer.toString() : null;
	}

	/**
	 * The comment value is inserted through its toString, unescaped.
	 */
	protected boolean appendComment(StringBuffer buffer, Context context) {
		Object comment = getValue( context, getColumns().getCommentField() );
		if ( comment != null )
		{
			buffer.append( "<p marginwidth=\"3pt\">" ).append( comment ).append( "</p><br>" );
			return true;
		}
		return false;
	}

	/**
	 * Writes nothing unless the row's addition/divestiture flag is Boolean.TRUE. Otherwise it
	 * writes a three-column table (date, quantity, reason) with one row per entry context of the
	 * group node. It returns true once the flag is set, even when the group has no entries.
	 */
	protected boolean appendAdditionDivestitureDetails(StringBuffer buffer, Context context, Locale locale) {
		if ( Boolean.TRUE.equals( getValue( context, getColumns().getAdditionDivestitureFlagField() ) ) )
		{
			com.calbetra.model.GroupNode nodeGroup = (com.calbetra.model.GroupNode) model.getNode( getColumns().getAdditionDivestitureNodeField() );
			
			buffer.append( "<p marginwidth=\"3pt\"><b>" )
				.append( translate( additionDivestitureTitleKey ) )
				.append( "</b>" )
				.append( "<table><tr><td valign=top><i>" )
				.append( translate( additionDivestitureDateKey ) )
				.append( "</i></td><td align=right valign=top><i>" );
			
			// The quantity column title comes from the quantity node's own label. A GroupException
			// or a NullPointerException (for example, when getNode finds no node) falls back to
			// the translated default title.
			try {
				buffer.append( getModel().getNode( getColumns().getAdditionDivestitureQuantityField() )
					.getLabelText(getModel().getVersionDescriptor(), getContext(), context, locale) );
			}
			catch (GroupException e)
			{
				getLogger().error( "could not generate column title for {}. Defaulting to {}",
					getColumns().getAdditionDivestitureQuantityField(), additionDivestitureFaceValueQuantityKey, e );

				buffer.append( translate( additionDivestitureFaceValueQuantityKey ) );
			}
			catch (NullPointerException e)
			{
				getLogger().error( "could not generate column title for {}. Defaulting to {}",
					getColumns().getAdditionDivestitureQuantityField(), additionDivestitureFaceValueQuantityKey, e );

				buffer.append( translate( additionDivestitureFaceValueQuantityKey ) );
			}

			buffer
				.append( "</i></td><td valign=top><i>" )
				.append( translate( additionDivestitureReasonKey ) )
				.append( "</i></td></tr>" );
			
			try
			{
				// A GroupException here keeps the rows already written, still closes the table
				// and still reports content.
				for ( Context row : nodeGroup.getEntryContexts( getContext(), context ) )
				{
					String date = getPrintableValue( row, getColumns().getAdditionDivestitureDateField() );
					Object quantity = getValue( row, getColumns().getAdditionDivestitureFaceValueField() );
					// A null quantity leaves the cell empty. Otherwise integerFormat rounds it, so
					// 1234.6 shows as 1,235 under an English default locale.
					String quantityText = "";
					if ( quantity != null )
						quantityText += integerFormat.format( quantity );
					Object reasonKey = getValue( row, getColumns().getAdditionDivestitureReasonField() );
					// A reason with no resource entry shows up as
					// "!printing.securitiesChangeReason.R!" through translate.
					String reasonText = ( reasonKey == null ) ? "" : translate( changeReasonKeyPrefix + reasonKey );
					
					buffer
						.append( "<tr><td>" ).append( date )				// one column for date, //
						.append( "</td><td align=right>" ).append( quantityText )	// another for quantity, //
						.append( "</td><td>" ).append( reasonText )
						.append( "</tr>" );
				}
			}
			catch (GroupException e)
			{
				getLogger().error( "#appendAdditionDivestitureDetails: error", e );
			}
			// Closes the table whether or not the row loop finished.
			buffer.append( "</table></p><br>" );
			return true;
		}
		return false;
	}

	/**
	 * A null value gives an empty string. Integer constraints round to a whole number. Fraction
	 * constraints set the bounds they define on the shared valueFormat. An unset bound, like every
	 * bound without constraints, forces no fraction digit and keeps all of them.
	 */
	protected String formatValue( Object value, com.calbetra.model.ValueNode field, Context context )
	{
		if ( value == null ) return "";
		
		Constraints constraints = field.getConstraints( getContext(), context );
		if ( constraints != null )
		{
			if ( constraints instanceof IntegerConstraints )
				return integerFormat.format( value );

			// valueFormat is an instance field shared by all calls, so the bounds set here stay in
			// place for later calls. That is why the path below resets them. For example, a max of
			// 2 and a min of null format 3.14159 as 3.14.
			if ( constraints instanceof FractionConstraints )
			{
				FractionConstraints fractionConstraints = (FractionConstraints) constraints;
				valueFormat.setMinimumFractionDigits( fractionConstraints.getMinFractions() != null ? fractionConstraints.getMinFractions() : 0 );
				valueFormat.setMaximumFractionDigits( fractionConstraints.getMaxFractions() != null ? fractionConstraints.getMaxFractions() : Integer.MAX_VALUE );
				
				return valueFormat.format( value );
			}
		}
		
		// Resets the bounds left by an earlier fraction-constrained call, so 3.10 prints as 3.1.
		valueFormat.setMinimumFractionDigits( 0 );
		valueFormat.setMaximumFractionDigits( Integer.MAX_VALUE );
		return valueFormat.format( value );
	}

	/**
	 * Only Boolean.TRUE includes the revenue section. A null flag leaves it out.
	 */
	protected boolean isIncludedInSummary( Context context )
	{
		return Boolean.TRUE.equals( getValue( context, getColumns().getSummaryFlagField() )  );
	}

	/**
	 * Appends the revenue section and returns whether anything was written. getSecuritySummary
	 * calls it only when isIncludedInSummary is true for the row.
	 */
	protected abstract boolean appendRevenueDetails( StringBuffer buffer, Context context );
	
	protected boolean appendBlockedEmployeeShare( StringBuffer buffer, Context context )
	{
		// A null field name means the working area has no such column, so the section is skipped
		// without reading any value.
		String blockedEmployeeShareField = getColumns().getBlockedEmployeeShareField();
		if ( blockedEmployeeShareField == null )
			return false;
		boolean isBlockedEmployeeShare = Boolean.TRUE.equals( getValue( context, blockedEmployeeShareField ) );
		if ( isBlockedEmployeeShare )
		{
			buffer.append( "<p marginwidth=\"3pt\"><b>" ).append( translate( blockedEmployeeShareTitleKey ) ).append( "</b>" )
				.append( "<br>" ).append( translate( blockedEmployeeShareDescriptionKey ) ).append( "</p><br>" );
			return true;
		}
		return false;
	}

	/**
	 * Writes two independent parts, the free-text details and the BFP block, and returns true if
	 * either was written. The details value is cast to String, so any other type throws
	 * ClassCastException, which getSecuritySummary logs.
	 */
	protected boolean appendAdditionalDetails( StringBuffer buffer, Context context )
	{
		boolean hasDetails = false;
		String additionalDetails = (String) getValue( context, getColumns().getAdditionalDetailsField() );
		if ( additionalDetails != null )
		{
			buffer.append( "<p marginwidth=\"3pt\"><b>" ).append( translate( additionalDetailsTitleKey ) ).append( "</b>" )
				.append( "<br>" ).append( additionalDetails.replace( "\n", "<br>" ) ).append( "</p><br>" );
			hasDetails = true;
		}
		
		// Additional BFP information
		String bfpFlagField = getColumns().getBfpFlagField();
		if ( bfpFlagField != null && Boolean.TRUE.equals( getValue( context, bfpFlagField ) ) )
		{
			Object bfpQuantity = getValue( context, getColumns().getBfpQuantityField() );
			Object bfpFormat = getValue( context, getColumns().getBfpFormatField() );
			// The translated format label is built before the branch and is used only by the
			// face-value messages.
			String bfpFormatText = translate( String.format( bfpFormatKey, bfpFormat != null ? bfpFormat : faceValueKey ) );
			// Only a format equal to "faceValue" takes this branch. Null or any other value uses
			// the piece messages.
			if ( faceValueKey.equals( bfpFormat ))
			{
				// Face-value messages receive the format label and the BFP quantity as their first
				// two arguments, ahead of count, cost, date, price and total. Piece messages start
				// at count.
				buffer.append( translate( bfpHeaderKey ) )
						.append( "</b><br>" )
						.append( formatMessage( bfpAdditionFaceValueKey,
										bfpFormatText,
										bfpQuantity,
										getValue( context, getColumns().getBfpAdditionCountField() ),
										getValue( context, getColumns().getBfpAdditionCostField() ),
										getValue( context, getColumns().getBfpAdditionDateField() ),
										getValue( context, getColumns().getBfpAdditionPriceField() ),
										getValue( context, getColumns().getBfpAdditionTotalField() ) ) )
						.append( "</b><br>" )
						.append( formatMessage( bfpDivestitureFaceValueKey, 
										bfpFormatText,
										bfpQuantity,
										getValue( context, getColumns().getBfpDivestitureCountField() ),
										getValue( context, getColumns().getBfpDivestitureCostField() ),
										getValue( context, getColumns().getBfpDivestitureDateField() ),
										getValue( context, getColumns().getBfpDivestiturePriceField() ),
										getValue( context, getColumns().getBfpDivestitureTotalField() ) ) )
						.append( "</b><br>" )
						.append( formatMessage( bfpFooterKey,
										getValue( context, getColumns().getBfpFooterField() ) ) )
						.append( "</b><br>" );
			}
			else
			{
				buffer.append( translate( bfpHeaderKey ) )
						.append( "</b><br>" )
						.append( formatMessage( bfpAdditionPieceKey, 
										getValue( context, getColumns().getBfpAdditionCountField() ),
										getValue( context, getColumns().getBfpAdditionCostField() ),
										getValue( context, getColumns().getBfpAdditionDateField() ),
										getValue( context, getColumns().getBfpAdditionPriceField() ),
										getValue( context, getColumns().getBfpAdditionTotalField() ) ) )
						.append( "</b><br>" )
						.append( formatMessage( bfpDivestiturePieceKey,
										getValue( context, getColumns().getBfpDivestitureCountField() ),
										getValue( context, getColumns().getBfpDivestitureCostField() ),
										getValue( context, getColumns().getBfpDivestitureDateField() ),
										getValue( context, getColumns().getBfpDivestiturePriceField() ),
										getValue( context, getColumns().getBfpDivestitureTotalField() ) ) )
						.append( "</b><br>" )
						.append( formatMessage( bfpFooterKey,
										getValue( context, getColumns().getBfpFooterField() ) ) )
						.append( "</b><br>" );
			}
			
			// Set for both branches once the BFP flag is TRUE, even if every BFP value is null.
			hasDetails = true;
		}
		
		return hasDetails;
	}
	
	protected boolean appendObservations( StringBuffer buffer, Context context )
	{
		Object observations = getValue( context, getColumns().getObservationsField() );
		if ( observations != null )
		{
			buffer.append( "<p marginwidth=\"3pt\"><b>" ).append( translate( observationsTitleKey ) ).append( "</b>" )
				.append( "<br>" ).append( observations ).append( "</p><br>" );
			return true;
		}
		return false;
	}

	/**
	 * A missing node gives "". A ValueTextConstraints instance supplies its own text. Otherwise
	 * the value's type decides: null gives "", Calendar goes to formatDate, Number goes to
	 * formatValue, and anything else uses toString. On a GroupException the result stays ""
	 * because each branch assigns only after its call returns.
	 */
	protected String getPrintableValue( Context rowData, String fieldName )
	{
		com.calbetra.model.ValueNode field = (com.calbetra.model.ValueNode) model.getNode( fieldName );
		if ( field == null ) return "";
		String formattedValue = "";
		try
		{
			Constraints constraints = field.getConstraints( getContext(), rowData );
			if ( constraints instanceof ValueTextConstraints )
			{
				formattedValue = ((ValueTextConstraints)constraints).getValueText(
					getContext(), rowData, Locale.getDefault());
			}
			else
			{
				Object value = field.getValue( getContext(), rowData );
				if ( value == null )
				{
					formattedValue = "";
				}
				else if ( value instanceof Calendar )
				{
					formattedValue = formatDate( (Calendar) value );
				}
				else if ( value instanceof Number )
				{
					formattedValue = formatValue( value, field, rowData );
				}
				else
				{
					formattedValue = value.toString();
				}
			}
		}
		catch ( GroupException e )
		{
			getLogger().error( "#getPrintableValue: error", e );
		}
		return formattedValue;
	}
	
	/**
	 * A missing key yields "!key!", so untranslated labels show up visibly in the summary instead
	 * of throwing.
	 */
	protected String translate( String key ) {
		try {
			return model.getVersionDescriptor().getText(key, Locale.getDefault());
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}
	
	/**
	 * The params are passed on in order to the version descriptor's formatText. A missing key
	 * yields "!key!" as in translate.
	 */
	protected String formatMessage( String key, Object... params ) {
		try {
			return model.getVersionDescriptor().formatText( Locale.getDefault(), key, params );
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}
	
	/**
	 * Produces day.month.year with day and month padded to two digits. Calendar.MONTH is
	 * zero-based, hence the +1. Day 5 with month index 2 gives "05.03." followed by the year,
	 * which is never padded.
	 */
	protected String formatDate( Calendar date )
	{
		StringBuilder formatted = new StringBuilder();
		int datePart = date.get( Calendar.DATE );
		if ( datePart < 10 ) formatted.append( "0" );
		formatted.append( datePart ).append( "." );
		int monthPart = date.get( Calendar.MONTH ) + 1;
		if ( monthPart < 10 ) formatted.append( "0" );
		formatted.append( monthPart ).append( "." );
		int yearPart = date.get( Calendar.YEAR );
		formatted.append( yearPart );
		return formatted.toString();
	}
	
	protected abstract String getListTitle();
	
	/**
	 * Returns null at the first missing piece: no message key, no descriptor for the version key,
	 * no message codes, or no kind for the key. Only when all four are present is the code looked
	 * up.
	 */
	public String getMessageCode()
	{
		Object messageKey = readValue( getValues().getMessageKey() );
		if ( messageKey == null ) return null;

		VersionDescriptor securitiesVersionDescriptor = DelegateLocator.locate( getValues().getVersionKey() );
		if ( securitiesVersionDescriptor == null ) return null;
		MessageCodes messageCodes = securitiesVersionDescriptor.getMessageCodes();
		if ( messageCodes == null ) return null;
		MessageCodeKind messageKind = getValues().getMessageCodeKind( readValue( getValues().getMessageKey() ) );
		if ( messageKind == null ) return null;
		
		return messageCodes.getMessageCode( messageKey, messageKind );
	}
	
	/**
	 * Copies the data model's online flag into the action key as an internal update. It returns
	 * Action.none(), so no further action follows.
	 */
	public Action createAction( DataModel data, Updates updates, Locale locale ) {
		applyValue( getValues().getActionKey(), getValue( data, getFields().getOnlineFlagField() ), updates, UpdateSource.INTERNAL );
		return Action.none();
	}

	/**
	 * Runs the database lookup, with its error logging, against the data key of the delegate found
	 * under this adapter's version key.
	 */
	public void loadSecurities() {
		getSecuritiesDB( DelegateLocator.locate( getVersionKey() ).getDataKey() );
	}
}
