/*
 * Script for one computed field: it returns the field's value from a FieldContext.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.value.Value;

/**
 * A script-bound field: it computes its value.
 */
@FunctionalInterface
public interface ComputedField {

    Value compute( FieldContext context );

}
