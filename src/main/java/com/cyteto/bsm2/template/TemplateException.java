/*
 * Signals template compile errors as a SourceException that carries the problems list under the
 * name "templates".
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.source.SourceException;

import java.util.List;

/**
 * Template compile errors.
 */
public class TemplateException extends SourceException {

  private static final long serialVersionUID = 1L;

  public TemplateException( List< Problem > problems ) {
    super( "templates", problems );
  }

}
