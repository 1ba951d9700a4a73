package com.cyteto.bsm2.document;

import com.cyteto.bsm2.value.Value;

/**
 * A field that an update changed, and that holds another value in the stored document.
 * See {@link ChangeSet.Update#rebaseOnto(Document)}.
 */
public record FieldConflict(String field,
                            Value base,
                            Value mine,
                            Value theirs) {
}
