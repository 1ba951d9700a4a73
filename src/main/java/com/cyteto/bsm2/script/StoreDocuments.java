/*
 * Gives scripts access to the documents of one tenant. load, list and find pass the fixed tenant
 * to the store. children, series and seriesPoint take a document and first check that it belongs
 * to that tenant, throwing IllegalArgumentException otherwise.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.store.DocumentStore;
import com.cyteto.bsm2.store.SeriesQuery;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;
import com.cyteto.bsm2.value.ScalarValue;

import java.util.List;
import java.util.Optional;

/**
 * The {@link Documents} of a tenant, backed by the document store. The tenant is
 * fixed at construction; when a document comes from another one, the call fails
 * instead of returning foreign data.
 */
record StoreDocuments(DocumentStore store, Templates templates, String tenant) implements Documents {

    @Override
    public Template template(String name) {
        // Template lookup does not depend on the tenant.
        return templates.require(name);
    }

    @Override
    public Optional<Document> load(Template template, String id) {
        // The tenant is passed to the store, so only this tenant's document with that id can be
        // found.
        return store.load(tenant, template, id);
    }

    @Override
    public List<Document> list(Template template) {
        return store.list(tenant, template);
    }

    @Override
    public List<Document> find(Template template, String field, ScalarValue value, int limit) {
        // The tenant is passed here as well, so matches from other tenants are not asked for.
        return store.find(tenant, template, field, value, true, limit);
    }

    @Override
    public List<Document> children(Document parent, String childrenName) {
        // The store call below takes only the parent, so the tenant check has to happen here,
        // before it.
        if (!parent.tenant().equals(tenant)) {
            throw new IllegalArgumentException(parent + " is not a document of tenant " + tenant);
        }
        return store.children(parent, childrenName);
    }

    @Override
    public List<SeriesPoint> series(Document owner, String series, SeriesQuery query) {
        // Checked first, because the owner's template and id are then used together with this
        // tenant.
        own(owner);
        return store.series(tenant, owner.template(), owner.id(), series, query);
    }

    @Override
    public Optional<SeriesPoint> seriesPoint(Document owner, String series, Optional<ScalarValue> onOrBefore) {
        own(owner);
        return store.seriesPoint(tenant, owner.template(), owner.id(), series, onOrBefore);
    }

    /**
     * Fails for a document of another tenant.
     */
    private void own(Document document) {
        // Compared by equals, so a document whose tenant string matches is accepted.
        if (!document.tenant().equals(tenant)) {
            throw new IllegalArgumentException(document + " is not a document of tenant " + tenant);
        }
    }
}
