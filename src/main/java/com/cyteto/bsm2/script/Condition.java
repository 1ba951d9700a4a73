/*
 * A boolean script evaluated against a ConditionContext.
 */
package com.cyteto.bsm2.script;

/**
 * A condition: a boolean function over the document.
 */
@FunctionalInterface
public interface Condition {

    boolean test( ConditionContext context );

}
