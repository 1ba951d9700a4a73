/*
 * Builds the JSON graph view of one document: the document as a focus card, its chain of parents,
 * its children lists, its outgoing link fields and the single links other documents point at it
 * with. Each list is a group with a total and one page of cards. graph parses the paging text and
 * picks one of three shapes: one named group, the children alone, or the full graph. All loading
 * runs through the Walk record, which holds the user session and translator. Groups follow the
 * template layout where it places them and model order otherwise.
 */
package com.cyteto.bsm2.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.ParentRef;
import com.cyteto.bsm2.i18n.Translator;
import com.cyteto.bsm2.service.UserSession;
import com.cyteto.bsm2.store.Page;
import com.cyteto.bsm2.store.PageRequest;
import com.cyteto.bsm2.template.ChildrenDef;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.FieldFilter;
import com.cyteto.bsm2.template.LayoutDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.LinkValue;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** The graph model for a document. */
final class GraphApi {

	/** The entries shown per group by default. */
	static final int ENTRIES = 5;

	/** The most entries one group can page through. */
	static final int MAX_GROUP = 200;

	/** The most parent cards returned — the upward chain is unbounded. */
	static final int MAX_PARENTS = 10;

	/**
	 * Thrown by Walk.group when the requested group yields no entries, whether its name is unknown
	 * or its list is empty. A malformed spec raises IllegalArgumentException instead.
	 */
	static final class NoGroup extends RuntimeException {

		NoGroup( String message ) {
			super( message );
		}
	}


	private GraphApi() {
	}


	/**
	 * A non-null group wins over contents and is the only path that uses offset and limit; the
	 * other two shapes show the first ENTRIES cards of each group.
	 */
	static JsonNode graph( UserSession user, Document document,
			Translator tr, String group, String contents, String offset, String limit ) {

		Walk walk = new Walk( user, tr );

		if ( group != null ) {
			return walk.group( document, group, offset( offset ), limit( limit ) );
		}

		ObjectNode node = ApiJson.object();

		// contents only: the split-view content list, children alone, in layout order —
		// the full graph would load links and scan every template just to discard them
		if ( "1".equals( contents ) ) {
			node.set( "contents", walk.contents( document, 0, ENTRIES, null ) );
			return node;
		}

		ObjectNode focus = walk.card( document );
		focus.set( "contents", walk.contents( document, 0, ENTRIES, null ) );

		node.set( "focus", focus );
		node.set( "parents", walk.parents( document ) );
		node.set( "links", walk.links( document, 0, ENTRIES, null ) );
		// Limit 0 makes each reference group a header with its total and no entries, yet every
		// field that links here still costs one query.
		node.set( "references", walk.references( document, 0, 0, null ) );
		return node;
	}

	/**
	 * Blank or missing text means 0; "-3" and "abc" are rejected. The range check sits inside the
	 * try but is not a NumberFormatException, so it keeps its own message.
	 */
	private static int offset( String text ) {
		if ( text == null || text.isBlank() ) {
			return 0;
		}
		try {
			int value = Integer.parseInt( text.strip() );
			if ( value < 0 ) {
				throw new IllegalArgumentException( "offset: at least 0" );
			}
			return value;
		}
		catch ( NumberFormatException ex ) {
			throw new IllegalArgumentException( "offset: a number" );
		}
	}

	/**
	 * Missing or blank means MAX_GROUP, and larger values are clamped, so "500" gives 200; "0",
	 * negatives and numbers too big for an int are rejected.
	 */
	private static int limit( String text ) {
		if ( text == null || text.isBlank() ) {
			return MAX_GROUP;
		}
		try {
			int value = Integer.parseInt( text.strip() );
			if ( value < 1 ) {
				throw new IllegalArgumentException( "limit: at least 1" );
			}
			return Math.min( value, MAX_GROUP );
		}
		catch ( NumberFormatException ex ) {
			throw new IllegalArgumentException( "limit: a number" );
		}
	}


	private record Walk( UserSession user, Translator tr ) {

		/**
		 * The contentCount badge sums every children list, one session query per ChildrenDef, and
		 * is left out when the sum is 0.
		 */
		ObjectNode card( Document document ) {
			ObjectNode node = ApiJson.document( document );
			node.put( "key", document.link().canonical() );
			node.set( "labels", ApiServlet.labels( user, List.of( document ) ) );
			// a badge with the number of all children
			int count = 0;
			for ( ChildrenDef children : document.template().children() ) {
				count += user.children( document, children.name() ).size();
			}
			if ( count > 0 ) {
				node.put( "contentCount", count );
			}
			return node;
		}

		ArrayNode cards( List<Document> documents, int offset, int limit ) {
			ArrayNode array = ApiJson.JSON.createArrayNode();
			// Pages an already loaded list: 12 documents with offset 10 and limit 5 give the last
			// 2, and an offset past the end gives an empty array.
			documents.stream().skip( offset ).limit( limit ).forEach( d -> array.add( card( d ) ) );
			return array;
		}

		/** One group with its header and entries. */
		ObjectNode group( String kind, String name, String caption, String template,
				int total, ArrayNode entries ) {
			ObjectNode node = ApiJson.object();
			// The key has the kind:name form that group(Document, …) parses, so a client can page
			// exactly this group; total counts the whole list, not the page.
			node.put( "group", kind + ":" + name );
			node.put( "name", name );
			node.put( "caption", caption );
			node.put( "template", template );
			node.put( "total", total );
			node.set( "entries", entries );
			return node;
		}

		/** Root first, innermost parent at the end. */
		ArrayNode parents( Document document ) {
			List<Document> chain = new ArrayList<>();
			ParentRef parent = document.parent();
			// Stops at the root, after MAX_PARENTS, or at the first parent the session cannot
			// load. Inserting at index 0 turns the upward walk into root-first order, so a cut
			// chain starts at the tenth ancestor, not the root.
			while ( parent != null && chain.size() < MAX_PARENTS ) {
				Optional<Document> loaded = user.load( parent.template(), parent.id() );
				if ( loaded.isEmpty() ) {
					break;
				}
				chain.add( 0, loaded.get() );
				parent = loaded.get().parent();
			}
			ArrayNode array = ApiJson.JSON.createArrayNode();
			chain.forEach( d -> array.add( card( d ) ) );
			return array;
		}

		/** The children lists, in layout-tab order. Empty lists are left out. */
		ArrayNode contents( Document document, int offset, int limit, String only ) {
			ArrayNode array = ApiJson.JSON.createArrayNode();
			Template template = document.template();
			for ( String name : ordered( layoutChildren( template ),
					template.children().stream().map( ChildrenDef::name ).toList() ) ) {
				if ( only != null && !only.equals( name ) ) {
					continue;
				}
				// Cannot throw, because ordered keeps only names from template.children().
				ChildrenDef def = template.childrenDef( name ).orElseThrow();
				List<Document> children = user.children( document, name );
				if ( !children.isEmpty() ) {
					array.add( group( "children", name, tr.children( template, def ),
							def.template(), children.size(), cards( children, offset, limit ) ) );
				}
			}
			return array;
		}

		/** The link fields, in layout-tab order. Empty and dead links are left out. */
		ArrayNode links( Document document, int offset, int limit, String only ) {
			ArrayNode array = ApiJson.JSON.createArrayNode();
			Template template = document.template();
			for ( String name : ordered( layoutFields( template ),
					template.fields().stream().map( FieldDef::name ).toList() ) ) {
				FieldDef field = template.field( name ).orElse( null );
				// && binds tighter than ||, so a set only excludes every other name; non-link
				// fields and layout names without a field are skipped.
				if ( field == null || !field.isLink() || only != null && !only.equals( name ) ) {
					continue;
				}
				List<Document> targets = new ArrayList<>();
				for ( LinkValue link : links( document.get( name ) ) ) {
					// Targets that do not load are dropped, so total counts only loaded documents.
					user.load( link.template(), link.id() ).ifPresent( targets::add );
				}
				if ( !targets.isEmpty() ) {
					// a single-target group speaks of its target; a multi-target group
					// speaks of the documents' own templates
					String target = field.targets().size() == 1
							? field.targets().get( 0 ) : targets.get( 0 ).template().name();
					array.add( group( "links", name, tr.field( template, field ), target,
							targets.size(), cards( targets, offset, limit ) ) );
				}
			}
			return array;
		}

		/** A scalar or list value, whichever the type is — only links come out. */
		private static List<LinkValue> links( Value value ) {
			List<LinkValue> result = new ArrayList<>();
			List<ScalarValue> elements = value instanceof ListValue list
					? list.elements() : value instanceof ScalarValue scalar
						? List.of( scalar ) : List.of();
			for ( ScalarValue element : elements ) {
				if ( element instanceof LinkValue link && !link.isNull() ) {
					result.add( link );
				}
			}
			return result;
		}

		/** The single links coming in — one group per from-template and field. */
		ArrayNode references( Document document, int offset, int limit, String only ) {
			ArrayNode array = ApiJson.JSON.createArrayNode();
			String target = document.template().name();
			List<Template> templates = new ArrayList<>( user.templates().all() );
			List<String> placed = layoutReferences( document.template() );
			// Templates placed in this template's reference tabs come first in tab order, the rest
			// after them by translated name. The contains check matters: indexOf alone would give
			// -1 and put unplaced templates first.
			templates.sort( Comparator
					.comparingInt( (Template t) -> placed.contains( t.name() )
							? placed.indexOf( t.name() ) : placed.size() )
					.thenComparing( t -> tr.template( t ) ) );
			for ( Template template : templates ) {
				// Only single-valued link fields that allow this template as a target are
				// searched.
				List<FieldDef> fields = template.fields().stream()
						.filter( f -> f.isLink() && !f.many() && f.targets().contains( target ) )
						.toList();
				for ( FieldDef field : fields ) {
					String name = template.name() + "." + field.name();
					if ( only != null && !only.equals( name ) ) {
						continue;
					}
					// queried through the user's session, like a list query
					List<FieldFilter> where = List.of(
							new FieldFilter( field.name(), List.of( document.link() ) ) );
					// The query applies the offset itself; at least one row is asked for even when
					// limit is 0, where only the total is used.
					Page page = user.page( template.name(), new PageRequest(
							offset, Math.max( 1, limit ), Optional.ofNullable( template.sort() ),
							template.sort() == null || template.sortDescending(), "", where ) );
					if ( page.total() == 0 ) {
						continue;
					}
					// when one template links in several times, group names alone would be
					// ambiguous
					String caption = fields.size() > 1
							? tr.template( template ) + " (" + tr.field( template, field ) + ")"
							: tr.template( template );
					array.add( group( "references", name, caption, template.name(),
							page.total(), limit > 0 ? cards( page.documents(), 0, limit )
								: ApiJson.JSON.createArrayNode() ) );
				}
			}
			return array;
		}

		/** A single group, paged: children, links or references. */
		JsonNode group( Document document, String spec, int offset, int limit ) {
			// colon < 1 rejects a missing colon (-1) and an empty kind (0). The split is at the
			// first colon, so "references:Order.buyer" yields the name "Order.buyer".
			int colon = spec.indexOf( ':' );
			if ( colon < 1 ) {
				throw new IllegalArgumentException(
						"group: children:{Name}, links:{Field} or references:{Template}.{Field}" );
			}
			String name = spec.substring( colon + 1 );
			ArrayNode found = switch ( spec.substring( 0, colon ) ) {
			case "children" -> contents( document, offset, limit, name );
			case "links" -> links( document, offset, limit, name );
			case "references" -> references( document, offset, limit, name );
			default -> throw new IllegalArgumentException(
					"group: children, links or references, not " + spec );
			};
			if ( found.isEmpty() ) {
				throw new NoGroup( "No documents in " + spec );
			}
			return found.get( 0 );
		}

		/**
		 * A template without layout gives an empty list, so ordered falls back to model order.
		 */
		private static List<String> layoutFields( Template template ) {
			LayoutDef layout = template.layout();
			return layout == null ? List.of() : layout.fields();
		}

		private static List<String> layoutChildren( Template template ) {
			LayoutDef layout = template.layout();
			return layout == null ? List.of() : layout.tabs().stream()
					.flatMap( t -> t.children().stream() ).toList();
		}

		private static List<String> layoutReferences( Template template ) {
			LayoutDef layout = template.layout();
			return layout == null ? List.of() : layout.tabs().stream()
					.flatMap( t -> t.references().stream() ).toList();
		}

		/** The placed names first, in layout order. Unplaced names follow, and a name
		 *  the model does not know is simply dropped. */
		private static List<String> ordered( List<String> placed, List<String> all ) {
			Set<String> result = new LinkedHashSet<>();
			placed.stream().filter( all::contains ).forEach( result::add );
			result.addAll( all );
			return List.copyOf( result );
		}
	}
}
