package com.calbetra.securities.model.actions;

import com.calbetra.data.BasicContext;
import com.calbetra.data.Context;
import com.calbetra.data.GroupException;
import com.calbetra.data.DataModel;
import com.calbetra.data.ValueUpdate;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.Model;
import com.calbetra.model.Node;
import com.calbetra.model.ValueNode;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.constraints.TextConstraints;
import com.calbetra.updates.Updates;

import java.util.Collection;
import java.util.List;

/**
 * AbstractSecurityAction.  Contains several useful methods for copying 
 * values to and from the model.
 */
public abstract class AbstractSecurityAction extends AbstractModelAction {

	/** default context used when there is none available */
	protected Context currentContext = BasicContext.GLOBAL;

	/**
	 * Copies the value in the source node/context to the value in the destination node/context.
	 * Constraint violations are logged.  If the destination node has the calculated flag set,
	 * its value is reset to null.
	 */
	protected void copyValue(Model model,
									DataModel scope,
									Context sourceContext,
									String sourceId,
									Context destinationContext,
									String destinationId,
									Updates updates) {
		// A ConstraintsException is logged, and the value is not truncated.
		copyValueWithPolicy(model, scope, sourceContext, sourceId, destinationContext, destinationId, ConstraintPolicy.LOG_CONSTRAINT_VIOLATION, updates);
	}

	/**
	 * Copies the value, truncating it to the maximum length of the destination. Problems in copies won't propagate exceptions.
	 */
	protected void copyValueWithConstraints(Model model,
										DataModel scope,
										Context sourceContext,
										String sourceId,
										Context destinationContext,
										String destinationId,
										Updates updates) {
		// Only text values are truncated. The value is cast to String and checked against the
		// destination's TextConstraints.
		copyValueWithPolicy(model, scope, sourceContext, sourceId, destinationContext, destinationId, ConstraintPolicy.APPLY_CONSTRAINTS, updates);
	}
		
	protected void copyValueWithPolicy(Model model,
									DataModel scope,
									Context sourceContext,
									String sourceId,
									Context destinationContext,
									String destinationId,
									ConstraintPolicy constraintPolicy,
									Updates updates) {
		// A null id on either side is treated as "nothing to copy" rather than as an error.
		if (sourceId == null || destinationId == null) {
			getLogger().debug("#copyValue: not copying {} to {}", sourceId, destinationId);
			return;
		}

		ValueNode sourceNode = null;

		ValueNode destinationNode = null;

		try {
			sourceNode = (ValueNode) model.getNode(sourceId);
		} catch (Exception e) {
			getLogger().error("#copyValue: Error getting source node {}", sourceId, e);
		}
		try {
			destinationNode = (ValueNode) model.getNode(destinationId);
		} catch (Exception e) {
			getLogger().error("#copyValue: Error getting destination node {}", destinationId, e);
		}

		if (sourceNode == null || destinationNode == null) {
			return;
		}

		Object value = null;
		try {
			// A hidden source, unless listed in getAllowedIds, copies null into the destination.
			if (isSourceVisible(sourceNode, scope, sourceContext)) {
				value = sourceNode.getValue(scope, sourceContext);
			} 
		} catch (GroupException e) {
			getLogger().error("#copyValue: Error getting source value {} {}", sourceId, sourceContext, e);
			return;
		}

		try {
			// Calculated destinations get null, which returns them to their calculated value. The
			// source value is discarded.
			if (destinationNode.isCalculated(scope, destinationContext)) {
				destinationNode.updateValue(scope, destinationContext, null, updates, getUpdatePolicy());
                getLogger().debug("#copyValue: Resetting to calculated value {} {} set null", destinationId, destinationContext);
            } else {
				destinationNode.updateValue(
						scope, destinationContext, applyConstraints(value, scope, destinationContext, destinationNode, constraintPolicy), updates,
						getUpdatePolicy());
            }
			getLogger().debug("#copyValue: Not calculated value {} {}=", destinationId, destinationContext, value);
		} catch (ConstraintsException e) {
			// IGNORE_CONSTRAINT_VIOLATION only silences ConstraintsException. Other failures are
			// still logged. SET_DEFAULT acts like LOG here.
			if (constraintPolicy != ConstraintPolicy.IGNORE_CONSTRAINT_VIOLATION) {
				getLogger().error("#copyValue: Error getting destination value {} {}", destinationId, destinationContext, e);
			}
		} catch (Exception e) {
			getLogger().error("#copyValue: Error getting destination value {} {}", destinationId, destinationContext, e);
		}
	}

	/**
	 * Applies simple constraints to a destination value. Simple constraints are: maxLength.
	 */
	protected Object applyConstraints(Object value, DataModel scope, Context destinationContext, ValueNode destinationNode,
											 ConstraintPolicy constraintPolicy) {
		// For example, maxLength 5 turns "ABCDEFG" into "ABCDE". Null values and every other
		// policy pass through unchanged.
		if (constraintPolicy == ConstraintPolicy.APPLY_CONSTRAINTS && value != null) {
			TextConstraints constraints = (TextConstraints)destinationNode.getConstraints(scope, destinationContext);
			if (((String)value).length() > constraints.getMaxLength()) {
				value = ((String)value).substring(0, constraints.getMaxLength());
			}
		}
		return value;
	}

    protected void copyImportedValue(Model model,
									DataModel scope,
									Context sourceContext,
									String sourceId,
									Context destinationContext,
									String destinationId,
									Updates updates) {
		if (sourceId == null || destinationId == null) {
			getLogger().debug("#copyImportedValue: not copying {} to {}", sourceId, destinationId);
			return;
		}

		ValueNode sourceNode = null;
		ValueNode destinationNode = null;

		try {
			sourceNode = (ValueNode) model.getNode(sourceId);
		} catch (Exception e) {
			getLogger().error("#copyImportedValue: Error getting source node {}", sourceId, e);
		}
		try {
			destinationNode = (ValueNode) model.getNode(destinationId);
		} catch (Exception e) {
			getLogger().error("#copyImportedValue: Error getting destination node {}", destinationId, e);
		}

		if (sourceNode == null || destinationNode == null) {
			return;
		}

		Object value = null;
		try { 
			// Uses the imported value and skips the visibility check that copyValue applies.
			value = sourceNode.getImportedValue(scope, sourceContext);
		} catch (GroupException e) {
			getLogger().error("#copyImportedValue: Error getting source value {} {}", sourceId, sourceContext, e);
			return;
		}

		try {
			// Calculated destinations are left untouched here, unlike copyValue, which resets them
			// to null.
			if (destinationNode.isCalculated(scope, destinationContext)) {
				getLogger().debug("#copyImportedValue: not updating (value is being calculated): {} {}", destinationId, destinationContext);
            } else {
				destinationNode.setImportedValue(scope, destinationContext, value);
				// Record the update of the imported value.
				updates.add(new ValueUpdate(destinationContext, destinationId));
            }

		} catch (Exception e) {
			getLogger().error("#copyImportedValue: Error getting destination value {}", destinationId, destinationContext, e);
		}
	}


	/**
     * Copies the value at sourceId to destinationId. A null source value is replaced by the defaultValue,
     * and a source value equal to the defaultValue is replaced by null. If the source is not visible,
     * null is copied.
     */
	protected void copyValueOrDefault(Model model,
									DataModel scope,
									Context sourceContext,
									String sourceId,
									Context destinationContext,
									String destinationId,
									Object defaultValue,
									Updates updates) {
		if (sourceId == null || destinationId == null) {
			getLogger().debug("#copyValue: not copying {} to {}", sourceId, destinationId);
			return;
		}

		ValueNode sourceNode = null;
		ValueNode destinationNode = null;

		try {
			sourceNode = (ValueNode) model.getNode(sourceId);
		} catch (Exception e) {
			getLogger().error("#copyValue: Error getting source node {}", sourceId, e);
		}
		try {
			destinationNode = (ValueNode) model.getNode(destinationId);
		} catch (Exception e) {
			getLogger().error("#copyValue: Error getting destination node {}", destinationId, e);
		}

		if (sourceNode == null || destinationNode == null) {
			return;
		}

		Object value = null;
		try {
			value = sourceNode.getValue(scope, sourceContext);
		} catch (GroupException e) {
			getLogger().error("#copyValue: Error getting source value {} {}", sourceId, sourceContext, e);
			return;
		}

        // Swaps null and the default both ways. With default "N", null becomes "N", "N" becomes
        // null, and "Y" stays "Y".
        if (value == null) {
            value = defaultValue;
        }
        else if (value.equals(defaultValue)) {
            value = null;
        }

		try {
			// Visibility is checked after the swap, so a hidden source writes null even when a
			// default is given.
			if (!isSourceVisible(sourceNode, scope, sourceContext)) {
				value = null;
			}

			if (destinationNode.isCalculated(scope, destinationContext)) {
				getLogger().debug("#copyValue: not updating (value is being calculated): {} {}", destinationId, destinationContext);
            } else {
				destinationNode.updateValue(scope, destinationContext, value, updates, getUpdatePolicy());
            }

		} catch (Exception e) {
			getLogger().error("#copyValue: Error updating destination value {} {}", destinationId, destinationContext, e);
		}
	}

	protected void setValueWithDefault(Model model,
									DataModel scope,
									Context currentContext,
									String id,
									Object value,
									ConstraintPolicy constraintPolicy,
									Updates updates, Object defaultValue) {
		// The default is only used when the policy is SET_DEFAULT and the first update throws
		// ConstraintsException.
		setValueInternal(model, scope, currentContext, id, value, constraintPolicy, updates, getUpdatePolicy(), defaultValue);
	}

	/** Sets the value with the APPLY_CONSTRAINTS policy. */
	protected void setValueConstrained(Model model,
									DataModel scope,
									Context currentContext,
									String id,
									Object value,
									Updates updates) {
		// setValueInternal does not truncate. Here APPLY_CONSTRAINTS only logs a violation, the
		// same as LOG_CONSTRAINT_VIOLATION.
		setValueInternal(model, scope, currentContext, id, value, ConstraintPolicy.APPLY_CONSTRAINTS, updates, getUpdatePolicy(), null);
	}

	protected ValueNode.UpdateSource getUpdatePolicy() {
		return ValueNode.UpdateSource.USER;
	}

	/**
	 * Sets the value with the APPLY_CONSTRAINTS policy and no default, using an explicitly-specified
	 * user policy.
	 */
	protected void setValueWithUserPolicy(Model model,
									DataModel scope,
									Context currentContext,
									String id,
									Object value,
									Updates updates, ValueNode.UpdateSource userPolicy) {
		setValueInternal(model, scope, currentContext, id, value, ConstraintPolicy.APPLY_CONSTRAINTS, updates, userPolicy, null);
	}


	/**
	 * Sets a value in the model.  The user associated with the modification
	 * is specified in the userPolicy parameter.  If the constraints are violated,
	 * the SET_DEFAULT policy sets the default value instead.  Nulls are allowed.
	 */
	protected void setValueInternal(Model model,
									DataModel scope,
									Context currentContext,
									String id,
									Object value,
									ConstraintPolicy constraintPolicy,
									Updates updates,
									ValueNode.UpdateSource userPolicy,
									Object defaultValue) {
		if (id == null) {
			getLogger().debug("#setValue: not setting value for id {}", id);
			return;
		}

		ValueNode valueNode = null;

		try {
			valueNode = (ValueNode) model.getNode(id);
		} catch (Exception e) {
			getLogger().error("#setValue: Error getting node {}", id, e);
		}

		if (valueNode == null) {
			return;
		}

		try {
			try {
				// This check only logs. The update below still runs on calculated nodes.
				if (valueNode.isCalculated(scope, currentContext)) {
					getLogger().debug("#setValue: not updating (value is being calculated): {} {}", id, currentContext);
				}

				valueNode.updateValue(scope, currentContext, value, updates, userPolicy);
			} catch (ConstraintsException e) {
				// The value does not pass the constraint checks. With the SET_DEFAULT policy, try the default value instead.
				if (constraintPolicy == ConstraintPolicy.SET_DEFAULT) {
					try {
						// If the default also fails, the original exception is logged and the node
						// keeps whatever value it had.
						valueNode.updateValue(scope, currentContext, defaultValue, updates, userPolicy);
					} catch (ConstraintsException e1) {
						getLogger().error("#setValue: Error setting default value {} {}: ", id, currentContext, defaultValue, e);
					}
				} else if (constraintPolicy != ConstraintPolicy.IGNORE_CONSTRAINT_VIOLATION) {
					getLogger().error("#setValue: Error setting value {} {}", id, currentContext, e);
				}
			}
		} catch (Exception e) {
			// Catches everything except ConstraintsException, so callers never see an exception
			// from a set.
			getLogger().error("#setValue: Error setting value {} {}", id, currentContext, e);
		}
	}

    /**
     * Returns the value stored in the node/context specified.  Nulls are allowed by default.
     */
	protected Object getValue(Model model,
									DataModel scope,
									Context currentContext,
									String id) {
		if (id == null) {
			getLogger().debug("#getValue: not getting value from id {}", id);
			return null;
		}

		try {
			// Null is returned both for a stored null and for a failed lookup, and callers cannot
			// tell the two apart.
			return model.getValue(scope, currentContext, id);
		} catch (Exception e) {
			getLogger().error("#getValue: Error getting value {}", id, e);
		}

		return null;
	}

	/** Gets the node specified, checking that it is indeed a ValueNode before casting */
	protected ValueNode getValueNode(Model model,
									String id) {
		try {
			if(id == null) {
				getLogger().error("#getValueNode: id is null");
				return null;
			}
			// Returns null for a null id, a missing node, a non-ValueNode or any lookup error, so
			// callers only need one null check.
			Node node = model.getNode(id);
			if (node == null) {
				getLogger().error("#getValueNode: node {} not found in model", id);
				return null;
			}
			if (!(node instanceof ValueNode)) {
				getLogger().error("#getValueNode: node {} is not an {} (it's a {})", id, ValueNode.class.getName(), node.getClass().getName());
				return null;
			}
			return (ValueNode) node;
		} catch (Exception e) {
			getLogger().error("#getValueNode: Error getting {} {}", ValueNode.class.getName(), id, e);
		}
		return null;
		
	}

    /**
     * Copies one or more values from the source node/context to the destination node/context.
     */
	protected void copyValues(Model model,
									DataModel scope,
									List<Context> sourceContexts,
									String sourceId,
									List<Context> destinationContexts,
									String destinationId,
									Updates updates) {
		ValueNode sourceNode = null;
		ValueNode destinationNode = null;

		try {
			sourceNode = (ValueNode) model.getNode(sourceId);
		} catch (Exception e) {
			getLogger().error("#copyValues: Error getting source node {}", sourceId, e);
		}
		try {
			destinationNode = (ValueNode) model.getNode(destinationId);
		} catch (Exception e) {
			getLogger().error("#copyValues: Error getting destination node {}", destinationId, e);
		}

		if (sourceNode == null || destinationNode == null) {
			return;
		}

		// The lists are paired by index. The destination size drives the loop, so the source list
		// must be at least as long.
		for (int i = 0; i < destinationContexts.size(); ++i) {
			Context sourceContext = sourceContexts.get(i);
			Context destinationContext = destinationContexts.get(i);

			Object value = null;
			try {
				value = sourceNode.getValue(scope, sourceContext);
			} catch (GroupException e) {
				getLogger().error("#copyValues: Error getting source value {} {}", sourceId, sourceContext, e);
				continue;
			}

			try {
				// This check only logs. Calculated destinations are still overwritten below.
				if (destinationNode.isCalculated(scope, destinationContext)) {
					getLogger().debug("#copyValues: not updating (value is being calculated): {} {}", destinationId, destinationContexts);
				}
				getLogger().debug("#copyValues: {}{}={}", destinationNode.getId(), destinationContext, value);
				destinationNode.updateValue(scope, destinationContext, value, updates, getUpdatePolicy());
			} catch (Exception e) {
				getLogger().error("#copyValues: Error getting destination value {} {}", destinationId, destinationContext, e);
			}
		}
	}

    /**
     * Copies one or more columns of data from the source table to the destination table.
     */
	protected void copyTable(Model model,
									DataModel scope,
									Context sourceContext,
									String sourceId,
									String[] sourceIndexes,
									Context destinationContext,
									String destinationId,
									String[] destinationIndexes,
									Updates updates) {
		com.calbetra.model.TableNode sourceTable = null;
		com.calbetra.model.TableNode destinationTable = null;

		try {
			sourceTable = (com.calbetra.model.TableNode) model.getNode(sourceId);
		} catch (Exception e) {
			getLogger().error("#copyTable: Error getting source table {}", sourceId, e);
		}
		try {
			destinationTable = (com.calbetra.model.TableNode) model.getNode(destinationId);
		} catch (Exception e) {
			getLogger().error("#copyTable: Error getting destination table {}", destinationId, e);
		}

		if (sourceTable == null || destinationTable == null) {
			return;
		}

		try {
			int contentRows = sourceTable.size(scope, sourceContext);

			// Destination rows are cleared first. Rows that remain afterwards, counted by
			// size(..., false), are kept and padded.
			destinationTable.clearAll(scope, destinationContext, updates);
			int newRows = destinationTable.size(scope, destinationContext, false);

			// Insert rows until the destination has as many rows as the source.
			int moves = contentRows - newRows;
			for (int i = 0; i < moves; i++) {
				destinationTable.insertRow(scope, destinationContext, newRows, updates);
			}
		} catch (Exception e) {
			getLogger().error("#copyTable: Error during table size sync", e);
		}

		try {
			List<Context> sourceContexts = sourceTable.getEntryContexts(scope, sourceContext);
			if (sourceContexts.size() > 0) {
				List<Context> destinationContexts = destinationTable.getEntryContexts(scope, destinationContext);
				// Extra index ids on the longer side are ignored.
				int min = Math.min(sourceIndexes.length, destinationIndexes.length);
				for (int i = 0; i < min; i++) {
					copyValues(model, scope,
											sourceContexts,
											sourceIndexes[i],
											destinationContexts,
											destinationIndexes[i],
											updates);
				}
			}
		} catch (Exception e) {
			getLogger().error("#copyTable: Error during table column copy", e);
		}
	}


	/**
	 * Checks that the source node is visible to the user.
	 * allowedIds provide a set of exceptions to the rule - i.e. the list is of nodes that might be hidden but we
	 * want to allow to be shown for the purpose of copying values.
	 */
	protected boolean isSourceVisible(ValueNode sourceNode, DataModel scope, Context sourceContext) throws GroupException {
		// Allowed ids bypass visibility entirely. With the default null collection, only isVisible
		// decides.
		return ((getAllowedIds() != null && getAllowedIds().contains(sourceNode.getId())) ||
				sourceNode.isVisible(scope, sourceContext));
	}

	/**
	 * The list of value ids that are allowed to be copied from even if they are not visible to the user.
	 */
	protected Collection<String> getAllowedIds() {
		// Null means no exceptions: hidden sources always copy as null.
		return null;
	}

	/**
	 * Constraint policies determine what we should do in case of constraint violations when copying or setting
	 * values. IGNORE_CONSTRAINT_VIOLATION will not log the violation; LOG_CONSTRAINT_VIOLATION will log it;
	 * APPLY_CONSTRAINTS will truncate copied values to the maximum length; SET_DEFAULT will set the default value instead.
	 */
	public enum ConstraintPolicy {IGNORE_CONSTRAINT_VIOLATION, LOG_CONSTRAINT_VIOLATION, APPLY_CONSTRAINTS, SET_DEFAULT}


}
