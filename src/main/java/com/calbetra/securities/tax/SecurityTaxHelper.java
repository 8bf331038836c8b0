/*
 * Holds static helpers that work on a document model of table and value nodes, together with tax
 * classification for instruments. Row deletion finds the leaf context from the path string stored
 * in the table's row-context node, empties any nested tables, and then removes the row itself. The
 * value getters and setters catch their own failures, log them, and return null or a default, so
 * callers cannot tell a missing value from an error. applyDefaultPastaPercentage uses these
 * getters and setters along with calculatePastaValue, which looks up a PastaService through
 * ServiceRegistry. determineTaxType classifies an instrument from its country and the state of its
 * payment entries.
 */
package com.calbetra.securities.tax;

import com.calbetra.core.service.ServiceProvider;
import com.calbetra.core.service.ServiceRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.EntryId;
import com.calbetra.data.DataModel;
import com.calbetra.data.GroupException;
import com.calbetra.data.PathContext;
import com.calbetra.updates.Updates;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.Model;
import com.calbetra.model.Node;
import com.calbetra.model.TableNode;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.UpdateAction;
import com.calbetra.securities.Instrument;
import com.calbetra.securities.PaymentEntry;
import com.calbetra.securities.enums.DistributionType;
import com.calbetra.securities.model.SecurityTable;
import com.calbetra.securities.model.actions.TableToWorkingAreaAction;
import com.calbetra.securities.pasta.PastaService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityTaxHelper {

  private static final Logger LOG = LoggerFactory.getLogger(SecurityTaxHelper.class);

  /**
   * Delete the table row identified by rowKey and context. The specified context must point to
   * a leaf node of that table.
   */
  public static boolean deleteTableRow(SecurityTable table, Model docModel, DataModel rowKey, Context tableContext, Context leafContext, Updates editContext)
      throws GroupException, ContextException, ConstraintsException {
    // The node id comes from the SecurityTable, and the node is cast to TableNode inside the try.
    String tableNodeId = table.getTableNodeId();

    // Every exception in here, including a failed cast to TableNode or a failed nested delete, is
    // logged and reported as false rather than thrown.
    try {
      //we expect the tableNodeId is a table node
      TableNode tableNode = (TableNode) docModel.getNode(tableNodeId);

      // Nested tables are emptied before the parent row is deleted, so no child rows stay behind
      // under a removed row. If one cannot be emptied, the parent row stays.
      for (Node child : tableNode.getChildren()) {
        if (child instanceof TableNode) {
          // delete all rows of those tables
          if (!deleteAllRows((TableNode) child, rowKey, leafContext, editContext)) {
            return false;
          }
        }
      }
      // delete the row in the parent table
      tableNode.deleteRow(rowKey, tableContext, tableNode.indexOf(rowKey, tableContext, leafContext), editContext);
      return true;
    } catch (Exception e) {
      LOG.error("#deleteTableRow: error for tableContext:{} and rowContext:{}", new Object[] {tableContext, leafContext, e});
      return false;
    }
  }

  /**
   * Reads the row's leaf context from the String value of the table's row-context node and then
   * hands off to deleteTableRow. It returns false and logs when the node is missing, when the
   * value is null or not a String, or when building the PathContext throws.
   */
  public static boolean deleteTableRowInContext(SecurityTable table, Model docModel, DataModel rowKey, Context tableContext, Updates editContext)
      throws GroupException, ContextException, ConstraintsException {
    // determine context, in which the row must be deleted
    Node rowContextNode = docModel.getNode(table.getRowContextNodeId());
    if (rowContextNode != null) {
      Object rowContextExpr = ((ValueNode)rowContextNode).getValue(rowKey, tableContext);
      if (rowContextExpr != null && (rowContextExpr instanceof String)) {
        String rowContextPath = (String) rowContextExpr;
        try {
          Context leafContext = new PathContext(rowContextPath);
          return deleteTableRow(table, docModel, rowKey, tableContext, leafContext, editContext);
        } catch (Exception e) {
          LOG.error("#deleteTableRow: error for context:{}", tableContext, e);
        }
      } else {
        LOG.error("no row context found. The row context must be set in the {}",
            TableToWorkingAreaAction.class.getName());
      }
    } else {
      LOG.error("no such model node: {}", table.getRowContextNodeId());
    }
    return false;
  }

  /**
   * Resolves the row context in the same way as deleteTableRowInContext but returns the
   * PathContext itself. Any of the same failures gives null.
   */
  public static Context getCurrentRowContext(SecurityTable table, Model docModel, DataModel rowKey, Context tableContext)
      throws GroupException {
    Node rowContextNode = docModel.getNode(table.getRowContextNodeId());
    if (rowContextNode != null) {
      Object rowContextExpr = ((ValueNode)rowContextNode).getValue(rowKey, tableContext);
      if (rowContextExpr != null && (rowContextExpr instanceof String)) {
        String rowContextPath = (String) rowContextExpr;
        try {
          return new PathContext(rowContextPath);
        } catch (Exception e) {
          LOG.error("#getCurrentContext: error", e);
        }
      } else {
        LOG.error("no row context found. The row context must be set in the {}",
            TableToWorkingAreaAction.class.getName());
      }
    } else {
      LOG.error("no such model node: {}", table.getRowContextNodeId());
    }
    return null;
  }


  /**
   * Counts the rows once and then deletes index 0 that many times, so it never names an index
   * beyond the rows left, provided each delete removes one row. It catches Throwable, so errors as
   * well as exceptions become false.
   */
  private static boolean deleteAllRows(TableNode table, DataModel rowKey, Context leafContext, Updates editContext) {
    int rowCount = 0;
    try {
      rowCount = table.size(rowKey, leafContext);

      while(rowCount > 0) {
        table.deleteRow(rowKey, leafContext, 0, editContext);
        rowCount--;
      }
      return true;
    } catch (Throwable ex) {
      LOG.error("#deleteAllRows: error for table:{} and rowContext:{}", new Object[] {table.getId(), leafContext, ex});
      return false;
    }
  }

  /**
   * Inserts the default pasta percentage to the table row if not already inserted
   */
  public static void applyDefaultPastaPercentage(SecurityTable table, Node parentNode, EntryId context, Updates editContext) {
    try {
      // With no percentage node configured, the method does nothing.
      final String percentageId = table.getPercentageNodeId();
      if (percentageId != null) {
        //if a percentage is already set, keep it
        if (getContextValue(parentNode.getModel(), context, percentageId) != null) {
          return;
        }

        // Stays true unless the tax-free flag turns the calculation off.
        boolean doCalculate = true;
        final String taxFreePercentageId = table.getTaxFreePercentageNodeId();
        if (taxFreePercentageId != null) {
          // A flag that is FALSE sets the percentage to 0 and skips the service lookup. A null or
          // TRUE flag, or no flag node at all, leaves the calculation on.
          Boolean taxfree = table.toFlag(getNumberValue(parentNode.getModel(), context, taxFreePercentageId, null));
          if (Boolean.FALSE.equals(taxfree)) {
            doCalculate = false;
            setNodeValue(parentNode.getModel(), context, percentageId, 0d, editContext);
          }
        }

        if (doCalculate) {
          // Country and pasta type are read in the parent node's context, not the row's own. A
          // null result leaves the percentage unset.
          Number pastaValue = calculatePastaValue(
              table,
              getParentContextValue(parentNode, context, table.getCountryNodeId()),
              getParentContextValue(parentNode, context, table.getPastaTypeNodeId()));

          if (pastaValue != null) {
            setNodeValue(parentNode.getModel(), context, percentageId, pastaValue, editContext);
          }
        }
      }
    } catch (Exception e) {
      LOG.error("Error setting default pasta percentage (detail)", e);
    }
  }

  /**
   * Returns null when the country is null or equals the domestic country, when the pasta type is
   * unknown, when no provider is registered for the service key, or when the provider has no pasta
   * service. Otherwise it calls the service method for the type, for example getDividend(country)
   * for DIVIDEND.
   */
  public static Number calculatePastaValue(SecurityTable table, Object countryValue, Object pastaValue) {
    if ((countryValue == null) || table.getDomesticCountry().equals(countryValue)) {
      return null;
    }
    SecurityTable.PastaType pastaTypeEnum = table.getPastaType(pastaValue);
    if (pastaTypeEnum == null) {
      return null;
    }
    ServiceProvider provider = ServiceRegistry.lookup(table.getServiceKey());
    if (provider == null) {
      return null;
    }
    PastaService pastaService = provider.getPastaService();
    if (pastaService == null) {
      return null;
    }
    switch (pastaTypeEnum) {
      case BONUS_SHARE:
        return pastaService.getBonusShare(countryValue);
      case DIVIDEND:
        return pastaService.getDividend(countryValue);
      case INTEREST:
        return pastaService.getInterest(countryValue);
      default:
        return null;
    }
  }

  /**
   * Evaluates the node with the key and context held in the EntryId. A missing node or one that is
   * not a ValueNode is logged and gives null.
   */
  public static Object getContextValue(Model docModel, EntryId context, String nodeId) {
    try {
      return ((ValueNode)docModel.getNode(nodeId)).getValue(context.getKey(), context.getContext());
    } catch (Exception ex) {
      LOG.error("Error getting value for {}{}", new Object[] {nodeId, context, ex});
      return null;
    }
  }

  /**
   * Works like getContextValue but takes the row key and context separately.
   */
  public static Object getNodeValue(Model docModel, DataModel rowKey, Context context, String nodeId) {
    try {
      return ((ValueNode)docModel.getNode(nodeId)).getValue(rowKey, context);
    } catch (Exception ex) {
      LOG.error("Error getting value for {}{}", new Object[] {nodeId, context, ex});
      return null;
    }
  }

  /**
   * Keeps the EntryId's key but moves its context to the table's parent node through forNode. A
   * table with no parent fails, and that failure is logged and returned as null.
   */
  public static Object getParentContextValue(Node table, EntryId context, String nodeId) {
    try {
      ValueNode node = (ValueNode)table.getModel().getNode(nodeId);
      Node parentNode = table.getParent();
      Context parentContext = context.getContext().forNode(parentNode.getId());
      return node.getValue(context.getKey(), parentContext);
    } catch (Exception ex) {
      LOG.error("Error getting value from parent context for {}{}", new Object[] {nodeId, context, ex});
      return null;
    }
  }

  /**
   * A null value, a failure, or a non-Number value (whose cast throws and is caught) all return
   * defaultValue. For example, a stored String gives back the default.
   */
  public static Number getNumberValue(Model docModel, EntryId context, String nodeId, Number defaultValue) {
    try {
      Number n = (Number) getContextValue(docModel, context, nodeId);
      if (n == null) {
        return defaultValue;
      }
      return n;
    } catch (Exception ex) {
      LOG.error("Error getting number value for {}{}", new Object[] {nodeId, context, ex});
      return defaultValue;
    }
  }

  /**
   * Works like getNumberValue but reads the value in the parent node's context.
   */
  public static Number getParentNumberValue(Node table, EntryId context, String nodeId, Number defaultValue) {
    try {
      Number n = (Number) getParentContextValue(table, context, nodeId);
      if (n == null) {
        return defaultValue;
      }
      return n;
    } catch (Exception ex) {
      LOG.error("Error getting number value from parent context for {}{}", new Object[] {nodeId, context, ex});
      return defaultValue;
    }
  }

  /**
   * Writes the value marked as a USER update and returns the resulting UpdateAction. A null id or
   * any failure gives null, and nothing is written.
   */
  public static UpdateAction setNodeValue(Model docModel, EntryId context, String nodeId, Object value, Updates editContext) {
    try {
      if (nodeId == null) {
        LOG.error("Not setting value since id is null");
        return null;
      }
      return ((ValueNode)docModel.getNode(nodeId)).updateValue(context.getKey(), context.getContext(), value, editContext, ValueNode.UpdateSource.USER);
    } catch (Exception ex) {
      LOG.error("Error setting value for {}", nodeId, ex);
      return null;
    }
  }

  /**
   * Same as the four-argument form with checkSignatures false, so optional payment entries are
   * left out of the entry checks.
   */
  public static TaxType determineTaxType(Instrument i, String nativeCountry, List<String> DTACountries) {
    return determineTaxType(i, nativeCountry, DTACountries, false);
  }
  
  /**
   * A null domestic country throws, and a null DTA list counts as empty. The category is compared
   * by its name, and any category not handled below gives null.
   */
  public static TaxType determineTaxType(Instrument i, String nativeCountry, List<String> DTACountries, boolean checkSignatures) {
    
    if (nativeCountry == null) {
      throw new IllegalArgumentException("Domestic country may not be null !");
    }
    
    if (DTACountries == null) {
      DTACountries = new ArrayList<String>();
    }
    
    Instrument.Category type = i.getCategory();
    Object countryCode = i.getAttribute("COUNTRY");
    
    // For a domestic or DTA country, the result is withholding tax unless a counted entry is
    // unsigned while no counted entry has a tax value. For example, one unsigned entry with no tax
    // values gives WITHOUT_WITHHOLDING_TAX.
    if ((nativeCountry.equals(countryCode) || DTACountries.contains(countryCode))) {
      if (hasUnsignedTaxEntries(i, checkSignatures) && !hasTaxEntryWithValue(i, checkSignatures)) {
        return TaxType.WITHOUT_WITHHOLDING_TAX;
      }
      return TaxType.WITHHOLDING_TAX;
    } else if ("SHARE".equals(type.name())) {
      if (hasTaxEntryWithValue(i, checkSignatures) && !hasUnsignedTaxEntries(i, checkSignatures)) {
        return TaxType.WITHHOLDING_TAX;
      }
      // Checks every entry's SIGN attribute, including excluded and optional ones. A share with no
      // payment entries reaches this point and gets WITHOUT_WITHHOLDING_TAX.
      if (allTaxesSigned(i)) { 
        return TaxType.WITHOUT_WITHHOLDING_TAX;
      }
      return TaxType.DA_1_RU_1;
      
    } else if ("FUND".equals(type.name())) {
      return TaxType.WITHOUT_WITHHOLDING_TAX;
    } else if ("DEVT".equals(type.name())) {
      return TaxType.WITHOUT_WITHHOLDING_TAX;
    } else if ("BOND".equals(type.name())) {
      return TaxType.WITHOUT_WITHHOLDING_TAX;
    } else {
      return null;
    }
  }
  
  /**
   * True for a null or empty payment list. Otherwise every entry's SIGN attribute must match
   * DistributionType.typeZ.
   */
  public static boolean allTaxesSigned(Instrument i) {
    List<PaymentEntry> entries = i.getDetails();
    if (entries != null) {
      for (PaymentEntry entry : entries) {
        if (!DistributionType.typeZ.matchesObject(entry.getAttribute("SIGN"))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * An entry counts when it is not excluded and is either mandatory or checkSignatures is true.
   * The method returns true at the first counted entry that is unsigned, and false for a null or
   * empty list.
   */
  protected static boolean hasUnsignedTaxEntries(Instrument i, boolean checkSignatures) {
    List<PaymentEntry> entries = i.getDetails();
    if (entries != null) {
      for (PaymentEntry entry : entries) {
        if ((!entry.isExcluded()) && (!entry.isOptional() || checkSignatures)
            && !entry.isSigned()) {
          return true;
        }
      }
    }
    return false;    
  }

  
  /**
   * Uses the same counting rule as hasUnsignedTaxEntries and returns true at the first counted
   * entry whose tax value is non-null.
   */
  protected static boolean hasTaxEntryWithValue(Instrument i, boolean checkSignatures) {
    List<PaymentEntry> entries = i.getDetails();
    if (entries != null) {
      for (PaymentEntry entry : entries) {
        if ((!entry.isExcluded()) && (! entry.isOptional() || checkSignatures)
            && null != entry.getTaxValue()) {
          return true;
        }
      }
    }
    return false;    
  }
}
