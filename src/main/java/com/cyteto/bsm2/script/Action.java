/*
 * Contract of a scripted action: it takes an ActionContext and returns an ActionResult.
 */
package com.cyteto.bsm2.script;

/**
 * The script of a scripted action.
 */
@FunctionalInterface
public interface Action {

    ActionResult run( ActionContext context );

}
