/*
 * Defines three nested protocol-buffer lite messages. CacheSnapshot is the top level and may hold
 * one CacheGroup encoded as group field 2, and a CacheGroup holds repeated CacheItem entries, also
 * encoded as groups (field 5). Each message class sends library operations through dynamicMethod.
 * Parsing reads tags in a loop, fills fields, and sets a bit in presenceBits for each singular
 * field it sees. getSerializedSize and writeTo emit only the singular fields whose bit is set,
 * plus all elements of each repeated list, followed by retained unknown fields. Each class keeps a
 * frozen DEFAULT_INSTANCE built in a static block and a lazily created PARSER derived from it.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Top-level message. Its twelve singular fields use presence bits 0x1 through 0x800 in
 * field-number order, and tags_ is its only repeated field.
 */
public final class CacheSnapshot
		extends GeneratedMessageLite<CacheSnapshot, CacheSnapshot.CacheSnapshotBuilder>
		implements CacheSnapshotOrBuilder {

	/**
	 * Middle message, carried inside CacheSnapshot as group field 2. Presence bits are 0x1 for
	 * header_, 0x2 for title_ and 0x4 for summary_; its six repeated lists carry no bit.
	 */
	public static final class CacheGroup
			extends GeneratedMessageLite<CacheGroup, CacheGroup.CacheGroupBuilder>
			implements CacheGroupOrBuilder {

		/**
		 * Leaf message, carried as repeated group field 5 of CacheGroup. Its nine singular fields
		 * use bits 0x1 to 0x100, and its six repeated lists track no presence.
		 */
		public static final class CacheItem
				extends GeneratedMessageLite<CacheItem, CacheItem.CacheItemBuilder>
				implements CacheItemOrBuilder {

			/**
			 * Shared empty instance, frozen by the static block. It seeds builders, answers
			 * GET_DEFAULT_INSTANCE and backs the parser, so nothing may write into it.
			 */
			private static final CacheItem DEFAULT_INSTANCE;
			/**
			 * Created on the first GET_PARSER request. It is volatile so the double-checked lock
			 * in dynamicMethod hands other threads a fully constructed parser.
			 */
			private static volatile Parser<CacheItem> PARSER;

			/**
			 * One bit per singular field: 0x1 itemId_, 0x2 kind_, 0x4 uri_, 0x8 primaryRef_, 0x10
			 * weight_, 0x20 pinned_, 0x40 secondaryRef_, 0x80 eviction_, 0x100 detail_. Repeated
			 * fields need no bit because an empty list already means absent.
			 */
			private int presenceBits;
			private String itemId_ = "";
			private String kind_ = "";
			private String uri_ = "";
			/**
			 * Repeated lists start as the shared immutable empty list. Parsing swaps in a mutable
			 * copy before the first add, and MAKE_IMMUTABLE freezes the lists again.
			 */
			private Internal.ProtobufList<CacheKey> children_ = emptyProtobufList();
			private Internal.ProtobufList<CacheKey> parents_ = emptyProtobufList();
			/**
			 * Null until a value is parsed or merged in. Presence is read from bit 0x8, not from
			 * this null check.
			 */
			private CacheKey primaryRef_;
			private Internal.ProtobufList<String> keywords_ = GeneratedMessageLite.emptyProtobufList();
			private int weight_;
			private Internal.IntList scores_ = emptyIntList();
			private boolean pinned_;
			private CacheKey secondaryRef_;
			private Internal.ProtobufList<String> remarks_ = GeneratedMessageLite.emptyProtobufList();
			private CacheEviction eviction_;
			private String detail_ = "";
			private Internal.ProtobufList<String> extras_ = GeneratedMessageLite.emptyProtobufList();

			/**
			 * Private, so instances come only from NEW_MUTABLE_INSTANCE, the static block, or the
			 * library's builder and parser paths.
			 */
			private CacheItem() {
			}

			/**
			 * Delegates to getParserForType on the default instance, which ends up in the
			 * GET_PARSER case below.
			 */
			public static Parser<CacheItem> getParser() {
				return DEFAULT_INSTANCE.getParserForType();
			}

			/**
			 * Single dispatch point the library calls to create, freeze, merge and parse messages
			 * and to look up the parser. The meaning of arg0 and arg1 depends on the case. For
			 * VISIT they are the visitor and the other message. For MERGE_FROM_STREAM they are the
			 * input stream and the extension registry.
			 */
			@Override
			protected final Object dynamicMethod(
					MethodToInvoke methodToInvoke,
					Object arg0,
					Object arg1) {
				switch (methodToInvoke) {
					// A fresh instance starts with shared empty lists and zero presence bits;
					// parsing or merging then fills it.
					case NEW_MUTABLE_INSTANCE:
						return new CacheItem();
					case IS_INITIALIZED:
						return DEFAULT_INSTANCE;
					// Freezes each of the six repeated lists so later attempts to change a built
					// message's lists fail. Java strings are immutable, and ints and booleans are
					// held by value, so those fields need no freezing.
					case MAKE_IMMUTABLE:
						children_.makeImmutable();
						parents_.makeImmutable();
						keywords_.makeImmutable();
						scores_.makeImmutable();
						remarks_.makeImmutable();
						extras_.makeImmutable();
						return null;
					case NEW_BUILDER:
						return new CacheItemBuilder();
					// Serves merging and other field-by-field walks. Each visit call receives both
					// sides' values (and, for strings and scalars, both sides' presence flags) and
					// returns the value this instance keeps.
					case VISIT:
						Visitor visitor = (Visitor) arg0;
						CacheItem other = (CacheItem) arg1;
						itemId_ = visitor.visitString(hasItemId(), itemId_, other.hasItemId(), other.itemId_);
						kind_ = visitor.visitString(hasKind(), kind_, other.hasKind(), other.kind_);
						uri_ = visitor.visitString(hasUri(), uri_, other.hasUri(), other.uri_);
						children_ = visitor.visitList(children_, other.children_);
						parents_ = visitor.visitList(parents_, other.parents_);
						primaryRef_ = visitor.visitMessage(primaryRef_, other.primaryRef_);
						keywords_ = visitor.visitList(keywords_, other.keywords_);
						weight_ = visitor.visitInt(hasWeight(), weight_, other.hasWeight(), other.weight_);
						scores_ = visitor.visitIntList(scores_, other.scores_);
						pinned_ = visitor.visitBoolean(hasPinned(), pinned_, other.hasPinned(), other.pinned_);
						secondaryRef_ = visitor.visitMessage(secondaryRef_, other.secondaryRef_);
						remarks_ = visitor.visitList(remarks_, other.remarks_);
						eviction_ = visitor.visitMessage(eviction_, other.eviction_);
						detail_ = visitor.visitString(hasDetail(), detail_, other.hasDetail(), other.detail_);
						extras_ = visitor.visitList(extras_, other.extras_);
						// Only a merge adds the other message's bits. Example: this has 0x1 and
						// other has 0x10, so after the merge both itemId_ and weight_ report
						// present (0x11).
						if (visitor == MergeFromVisitor.INSTANCE) {
							presenceBits |= other.presenceBits;
						}
						return this;
					// Each tag is the field number shifted left three bits plus the wire type. So
					// 50 is field 6 with type 2 (length-delimited), and 232 is field 29 with type
					// 0 (varint). Tag 0 means the input is exhausted.
					case MERGE_FROM_STREAM:
						CodedInputStream input = (CodedInputStream) arg0;
						ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
						boolean done = false;
						while (!done) {
							try {
								int tag = input.readTag();
								switch (tag) {
									case 0:
										done = true;
										break;
									// A singular string seen twice keeps the later value, and its
									// bit is set either way. Tag 58 is field 7 and tag 122 is
									// field 15, both length-delimited.
									case 50:
										String itemId = input.readString();
										presenceBits |= 0x1;
										itemId_ = itemId;
										break;
									case 58:
										String kind = input.readString();
										presenceBits |= 0x2;
										kind_ = kind;
										break;
									case 122:
										String uri = input.readString();
										presenceBits |= 0x4;
										uri_ = uri;
										break;
									// 130 is field 16. Each occurrence appends one CacheKey, so
									// repeats accumulate instead of overwriting.
									case 130:
										// The list may still be the shared empty list or a frozen
										// one, and adding to either would fail, so it is copied
										// first.
										if (!children_.isModifiable()) {
											children_ = mutableCopy(children_);
										}
										children_.add(input.readMessage(CacheKey.getParser(), extensionRegistry));
										break;
									case 138:
										if (!parents_.isModifiable()) {
											parents_ = mutableCopy(parents_);
										}
										parents_.add(input.readMessage(CacheKey.getParser(), extensionRegistry));
										break;
									case 146:
										// A singular message seen more than once is merged, not
										// replaced. If bit 0x8 is already set, the earlier value
										// becomes a builder, the newly read key is merged on top,
										// and buildPartial rebuilds it without required-field
										// checks.
										CacheKey.CacheKeyBuilder primaryRefBuilder = null;
										if ((presenceBits & 0x8) == 0x8) {
											primaryRefBuilder = primaryRef_.toBuilder();
										}
										primaryRef_ = input.readMessage(CacheKey.getParser(), extensionRegistry);
										if (primaryRefBuilder != null) {
											primaryRefBuilder.mergeFrom(primaryRef_);
											primaryRef_ = primaryRefBuilder.buildPartial();
										}
										presenceBits |= 0x8;
										break;
									// 154 is field 19, length-delimited; each occurrence appends
									// one keyword.
									case 154:
										if (!keywords_.isModifiable()) {
											keywords_ = mutableCopy(keywords_);
										}
										String keywordsValue = input.readString();
										keywords_.add(keywordsValue);
										break;
									// 232 is field 29, read as a varint int32.
									case 232:
										presenceBits |= 0x10;
										weight_ = input.readInt32();
										break;
									// Field 30 accepts two encodings. Tag 240 (wire type 0)
									// carries one unpacked value, and tag 242 (wire type 2)
									// carries a packed run.
									case 240:
										if (!scores_.isModifiable()) {
											scores_ = mutableCopy(scores_);
										}
										scores_.addInt(input.readInt32());
										break;
									// Packed form is a byte length followed by back-to-back
									// varints, and pushLimit confines reads to that run. Example:
									// a length of 3 over varints 1, 2 and 3 appends three ints.
									// For a zero-length run the copy is skipped, and popLimit
									// restores the enclosing limit.
									case 242:
										int length = input.readRawVarint32();
										int limit = input.pushLimit(length);
										if (!scores_.isModifiable() && input.getBytesUntilLimit() > 0) {
											scores_ = mutableCopy(scores_);
										}
										while (input.getBytesUntilLimit() > 0) {
											scores_.addInt(input.readInt32());
										}
										input.popLimit(limit);
										break;
									// 256 is field 32, a varint read as a boolean.
									case 256:
										presenceBits |= 0x20;
										pinned_ = input.readBool();
										break;
									// 266 is field 33. It is merged into any earlier value exactly
									// like primaryRef_, using bit 0x40.
									case 266:
										CacheKey.CacheKeyBuilder secondaryRefBuilder = null;
										if ((presenceBits & 0x40) == 0x40) {
											secondaryRefBuilder = secondaryRef_.toBuilder();
										}
										secondaryRef_ = input.readMessage(CacheKey.getParser(), extensionRegistry);
										if (secondaryRefBuilder != null) {
											secondaryRefBuilder.mergeFrom(secondaryRef_);
											secondaryRef_ = secondaryRefBuilder.buildPartial();
										}
										presenceBits |= 0x40;
										break;
									// 282 is field 35; each occurrence appends one remark.
									case 282:
										if (!remarks_.isModifiable()) {
											remarks_ = mutableCopy(remarks_);
										}
										String remarksValue = input.readString();
										remarks_.add(remarksValue);
										break;
									// 346 is field 43, a CacheEviction merged into any earlier
									// value under bit 0x80.
									case 346:
										CacheEviction.CacheEvictionBuilder evictionBuilder = null;
										if ((presenceBits & 0x80) == 0x80) {
											evictionBuilder = eviction_.toBuilder();
										}
										eviction_ = input.readMessage(CacheEviction.getParser(), extensionRegistry);
										if (evictionBuilder != null) {
											evictionBuilder.mergeFrom(eviction_);
											eviction_ = evictionBuilder.buildPartial();
										}
										presenceBits |= 0x80;
										break;
									// 362 is field 45, a string; 386 below is field 48, appended
									// to extras_.
									case 362:
										String detail = input.readString();
										presenceBits |= 0x100;
										detail_ = detail;
										break;
									case 386:
										if (!extras_.isModifiable()) {
											extras_ = mutableCopy(extras_);
										}
										String extrasValue = input.readString();
										extras_.add(extrasValue);
										break;
									// parseUnknownField keeps unrecognised fields in
									// unknownFields, so writeTo emits them again. It returns false
									// on an end-group tag, which is how this loop stops when a
									// CacheItem is read as a group inside CacheGroup.
									default:
										if (!parseUnknownField(tag, input)) {
											done = true;
										}
								}
							} catch (InvalidProtocolBufferException e) {
								// dynamicMethod declares no checked exceptions, so parse errors
								// leave wrapped in RuntimeException. This partly filled message is
								// attached as the unfinished message.
								throw new RuntimeException(e.setUnfinishedMessage(this));
							} catch (IOException e) {
								// A plain I/O failure is first turned into
								// InvalidProtocolBufferException, so callers unwrap a single
								// exception type.
								throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage())
										.setUnfinishedMessage(this));
							}
						}
						return DEFAULT_INSTANCE;
					case GET_DEFAULT_INSTANCE:
						return DEFAULT_INSTANCE;
					case GET_PARSER:
						// Double-checked locking: the outer check avoids taking the lock once the
						// parser exists, and the inner check stops two racing threads from each
						// creating one.
						if (PARSER == null) {
							synchronized (CacheItem.class) {
								if (PARSER == null) {
									PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
								}
							}
						}
						return PARSER;
					// Any operation not listed above is rejected.
					default:
						throw new UnsupportedOperationException();
				}
			}

			/**
			 * Presence comes from bit 0x1, not from the value. getItemId returns the initial
			 * default when the field is unset, so only this method tells unset apart from
			 * explicitly set.
			 */
			public boolean hasItemId() {
				return (presenceBits & 0x1) == 0x1;
			}

			public String getItemId() {
				return itemId_;
			}

			public boolean hasKind() {
				return (presenceBits & 0x2) == 0x2;
			}

			public String getKind() {
				return kind_;
			}

			public boolean hasUri() {
				return (presenceBits & 0x4) == 0x4;
			}

			public String getUri() {
				return uri_;
			}

			/**
			 * Never returns null; an absent key yields the CacheKey default. writeTo and
			 * getSerializedSize decide presence by bit 0x8, not by this result.
			 */
			public CacheKey getPrimaryRef() {
				return primaryRef_ == null ? CacheKey.getDefaultInstance() : primaryRef_;
			}

			/**
			 * Returns the backing list itself; once the message is frozen, any change through it
			 * fails.
			 */
			public List<String> getKeywordsList() {
				return keywords_;
			}

			public boolean hasWeight() {
				return (presenceBits & 0x10) == 0x10;
			}

			/**
			 * The int list is exposed as List<Integer>, so element reads through this view box
			 * each value.
			 */
			public List<Integer> getScoresList() {
				return scores_;
			}

			public boolean hasPinned() {
				return (presenceBits & 0x20) == 0x20;
			}

			public CacheKey getSecondaryRef() {
				return secondaryRef_ == null ? CacheKey.getDefaultInstance() : secondaryRef_;
			}

			public List<String> getRemarksList() {
				return remarks_;
			}

			/**
			 * Same null handling as the key getters: the CacheEviction default stands in only for
			 * reads, and bit 0x80 governs output.
			 */
			public CacheEviction getEviction() {
				return eviction_ == null ? CacheEviction.getDefaultInstance() : eviction_;
			}

			public boolean hasDetail() {
				return (presenceBits & 0x100) == 0x100;
			}

			public String getDetail() {
				return detail_;
			}

			public List<String> getExtrasList() {
				return extras_;
			}

			/**
			 * Adds tag plus payload for each present singular field and each repeated element,
			 * then the unknown fields. The result is cached in memoizedSerializedSize, where -1
			 * means not yet computed. Because of that cache, a field changed after the first call
			 * would leave the size stale.
			 */
			@Override
			public int getSerializedSize() {
				int size = memoizedSerializedSize;
				if (size != -1) {
					return size;
				}
				size = 0;
				if ((presenceBits & 0x1) == 0x1) {
					size += CodedOutputStream.computeStringSize(6, getItemId());
				}
				if ((presenceBits & 0x2) == 0x2) {
					size += CodedOutputStream.computeStringSize(7, getKind());
				}
				if ((presenceBits & 0x4) == 0x4) {
					size += CodedOutputStream.computeStringSize(15, getUri());
				}
				for (int i = 0; i < children_.size(); i++) {
					size += CodedOutputStream.computeMessageSize(16, children_.get(i));
				}
				for (int i = 0; i < parents_.size(); i++) {
					size += CodedOutputStream.computeMessageSize(17, parents_.get(i));
				}
				if ((presenceBits & 0x8) == 0x8) {
					size += CodedOutputStream.computeMessageSize(18, getPrimaryRef());
				}
				// Field 19's tag is 154, which needs two varint bytes (values 128 to 16383 do).
				// Example: keywords a and bc cost (1+1) + (1+2) for length prefixes and bytes,
				// plus 2×2 for tags, giving 9 bytes.
				int keywordsSize = 0;
				for (int i = 0; i < keywords_.size(); i++) {
					keywordsSize += CodedOutputStream.computeStringSizeNoTag(keywords_.get(i));
				}
				// each repeated element carries a two-byte tag
				size += keywordsSize + getKeywordsList().size() * 2;
				if ((presenceBits & 0x10) == 0x10) {
					size += CodedOutputStream.computeInt32Size(29, weight_);
				}
				// Scores are sized as unpacked values, each with its own two-byte tag 240,
				// matching writeTo. Example: 5 and 300 take 1 and 2 varint bytes plus 4 tag bytes,
				// giving 7. A negative int32 takes ten varint bytes.
				int scoresSize = 0;
				for (int i = 0; i < scores_.size(); i++) {
					scoresSize += CodedOutputStream.computeInt32SizeNoTag(scores_.getInt(i));
				}
				size += scoresSize + getScoresList().size() * 2;
				if ((presenceBits & 0x20) == 0x20) {
					size += CodedOutputStream.computeBoolSize(32, pinned_);
				}
				if ((presenceBits & 0x40) == 0x40) {
					size += CodedOutputStream.computeMessageSize(33, getSecondaryRef());
				}
				int remarksSize = 0;
				for (int i = 0; i < remarks_.size(); i++) {
					remarksSize += CodedOutputStream.computeStringSizeNoTag(remarks_.get(i));
				}
				size += remarksSize + getRemarksList().size() * 2;
				if ((presenceBits & 0x80) == 0x80) {
					size += CodedOutputStream.computeMessageSize(43, getEviction());
				}
				if ((presenceBits & 0x100) == 0x100) {
					size += CodedOutputStream.computeStringSize(45, getDetail());
				}
				int extrasSize = 0;
				for (int i = 0; i < extras_.size(); i++) {
					extrasSize += CodedOutputStream.computeStringSizeNoTag(extras_.get(i));
				}
				size += extrasSize + getExtrasList().size() * 2;
				// Unknown fields kept during parsing are written back out, so their bytes must be
				// counted too.
				size += unknownFields.getSerializedSize();
				memoizedSerializedSize = size;
				return size;
			}

			/**
			 * Emits fields in ascending field number: present singular fields, all repeated
			 * elements, then retained unknown fields. Its byte count must equal getSerializedSize,
			 * because enclosing messages add that size into their own.
			 */
			@Override
			public void writeTo(CodedOutputStream output) throws IOException {
				if ((presenceBits & 0x1) == 0x1) {
					output.writeString(6, getItemId());
				}
				if ((presenceBits & 0x2) == 0x2) {
					output.writeString(7, getKind());
				}
				if ((presenceBits & 0x4) == 0x4) {
					output.writeString(15, getUri());
				}
				for (int i = 0; i < children_.size(); i++) {
					output.writeMessage(16, children_.get(i));
				}
				for (int i = 0; i < parents_.size(); i++) {
					output.writeMessage(17, parents_.get(i));
				}
				if ((presenceBits & 0x8) == 0x8) {
					output.writeMessage(18, getPrimaryRef());
				}
				for (int i = 0; i < keywords_.size(); i++) {
					output.writeString(19, keywords_.get(i));
				}
				if ((presenceBits & 0x10) == 0x10) {
					output.writeInt32(29, weight_);
				}
				// Written one tag per value (unpacked), even though parsing also accepts the
				// packed tag 242.
				for (int i = 0; i < scores_.size(); i++) {
					output.writeInt32(30, scores_.getInt(i));
				}
				if ((presenceBits & 0x20) == 0x20) {
					output.writeBool(32, pinned_);
				}
				if ((presenceBits & 0x40) == 0x40) {
					output.writeMessage(33, getSecondaryRef());
				}
				for (int i = 0; i < remarks_.size(); i++) {
					output.writeString(35, remarks_.get(i));
				}
				if ((presenceBits & 0x80) == 0x80) {
					output.writeMessage(43, getEviction());
				}
				if ((presenceBits & 0x100) == 0x100) {
					output.writeString(45, getDetail());
				}
				for (int i = 0; i < extras_.size(); i++) {
					output.writeString(48, extras_.get(i));
				}
				unknownFields.writeTo(output);
			}

			/**
			 * Builder seeded from DEFAULT_INSTANCE and reached through NEW_BUILDER, since its
			 * constructor is private. It declares no setters of its own, so all of its behaviour
			 * comes from GeneratedMessageLite.Builder.
			 */
			public static final class CacheItemBuilder
					extends GeneratedMessageLite.Builder<CacheItem, CacheItemBuilder>
					implements CacheItemOrBuilder {

				private CacheItemBuilder() {
					super(DEFAULT_INSTANCE);
				}
			}

			static {
				// Runs at class load. Freezing the default immediately means the shared instance
				// handed to builders and parsers cannot be changed.
				DEFAULT_INSTANCE = new CacheItem();
				DEFAULT_INSTANCE.makeImmutable();
			}
		}

		/**
		 * Frozen shared empty CacheGroup. getGroup on CacheSnapshot returns it when no group was
		 * parsed.
		 */
		private static final CacheGroup DEFAULT_INSTANCE;
		/**
		 * Lazily created by GET_PARSER, with the same double-checked locking as CacheItem.
		 */
		private static volatile Parser<CacheGroup> PARSER;

		/**
		 * Bits: 0x1 header_, 0x2 title_, 0x4 summary_; the list fields carry no presence bit.
		 */
		private int presenceBits;
		/**
		 * Null until set; getHeader substitutes the CacheKey default, and bit 0x1 decides whether
		 * it is written.
		 */
		private CacheKey header_;
		private Internal.ProtobufList<CacheKey> headers_ = emptyProtobufList();
		/**
		 * Each element is a CacheItem that travels as a group (start tag 43, end tag 44) rather
		 * than length-prefixed.
		 */
		private Internal.ProtobufList<CacheItem> items_ = emptyProtobufList();
		private String title_ = "";
		private String summary_ = "";
		private Internal.ProtobufList<String> labels_ = GeneratedMessageLite.emptyProtobufList();
		private Internal.IntList codes_ = emptyIntList();
		private Internal.ProtobufList<String> aliases_ = GeneratedMessageLite.emptyProtobufList();
		private Internal.ProtobufList<CacheEviction> evictions_ = emptyProtobufList();

		private CacheGroup() {
		}

		/**
		 * Shared frozen instance; CacheSnapshot.getGroup falls back to it.
		 */
		public static CacheGroup getDefaultInstance() {
			return DEFAULT_INSTANCE;
		}

		public static Parser<CacheGroup> getParser() {
			return DEFAULT_INSTANCE.getParserForType();
		}

		/**
		 * Same dispatch structure as CacheItem's dynamicMethod, with this level's fields and tags.
		 */
		@Override
		protected final Object dynamicMethod(
				MethodToInvoke methodToInvoke,
				Object arg0,
				Object arg1) {
			switch (methodToInvoke) {
				case NEW_MUTABLE_INSTANCE:
					return new CacheGroup();
				case IS_INITIALIZED:
					return DEFAULT_INSTANCE;
				// Freezes the six repeated lists; header_, title_ and summary_ need no freezing
				// here.
				case MAKE_IMMUTABLE:
					headers_.makeImmutable();
					items_.makeImmutable();
					labels_.makeImmutable();
					codes_.makeImmutable();
					aliases_.makeImmutable();
					evictions_.makeImmutable();
					return null;
				case NEW_BUILDER:
					return new CacheGroupBuilder();
				case VISIT:
					Visitor visitor = (Visitor) arg0;
					CacheGroup other = (CacheGroup) arg1;
					header_ = visitor.visitMessage(header_, other.header_);
					headers_ = visitor.visitList(headers_, other.headers_);
					items_ = visitor.visitList(items_, other.items_);
					title_ = visitor.visitString(hasTitle(), title_, other.hasTitle(), other.title_);
					summary_ = visitor.visitString(hasSummary(), summary_, other.hasSummary(), other.summary_);
					labels_ = visitor.visitList(labels_, other.labels_);
					codes_ = visitor.visitIntList(codes_, other.codes_);
					aliases_ = visitor.visitList(aliases_, other.aliases_);
					evictions_ = visitor.visitList(evictions_, other.evictions_);
					// Only a merge ORs in the other side's presence bits.
					if (visitor == MergeFromVisitor.INSTANCE) {
						presenceBits |= other.presenceBits;
					}
					return this;
				case MERGE_FROM_STREAM:
					CodedInputStream input = (CodedInputStream) arg0;
					ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
					boolean done = false;
					while (!done) {
						try {
							int tag = input.readTag();
							switch (tag) {
								case 0:
									done = true;
									break;
								// 26 is field 3, length-delimited. A repeated header is merged
								// into the earlier one through a builder instead of replacing it.
								case 26:
									CacheKey.CacheKeyBuilder headerBuilder = null;
									if ((presenceBits & 0x1) == 0x1) {
										headerBuilder = header_.toBuilder();
									}
									header_ = input.readMessage(CacheKey.getParser(), extensionRegistry);
									if (headerBuilder != null) {
										headerBuilder.mergeFrom(header_);
										header_ = headerBuilder.buildPartial();
									}
									presenceBits |= 0x1;
									break;
								// 34 is field 4; each occurrence appends one CacheKey to headers_.
								case 34:
									if (!headers_.isModifiable()) {
										headers_ = mutableCopy(headers_);
									}
									headers_.add(input.readMessage(CacheKey.getParser(), extensionRegistry));
									break;
								// 43 is field 5 with wire type 3 (start group). readGroup parses a
								// CacheItem up to the end-group tag 44 (5<<3|4) and checks it, so
								// a mismatched end tag fails the parse.
								case 43:
									if (!items_.isModifiable()) {
										items_ = mutableCopy(items_);
									}
									items_.add(input.readGroup(5, CacheItem.getParser(), extensionRegistry));
									break;
								// 82 is field 10 and 90 below is field 11; a later occurrence of
								// either overwrites the earlier string.
								case 82:
									String title = input.readString();
									presenceBits |= 0x2;
									title_ = title;
									break;
								case 90:
									String summary = input.readString();
									presenceBits |= 0x4;
									summary_ = summary;
									break;
								// 162 is field 20; each occurrence appends one label.
								case 162:
									if (!labels_.isModifiable()) {
										labels_ = mutableCopy(labels_);
									}
									String label = input.readString();
									labels_.add(label);
									break;
								// Field 31 in unpacked form (tag 248). Tag 250 below is the packed
								// form of the same field.
								case 248:
									if (!codes_.isModifiable()) {
										codes_ = mutableCopy(codes_);
									}
									codes_.addInt(input.readInt32());
									break;
								// Packed run: reads varints until the pushed limit is reached. A
								// zero-length run adds nothing and leaves the list uncopied.
								case 250:
									int length = input.readRawVarint32();
									int limit = input.pushLimit(length);
									if (!codes_.isModifiable() && input.getBytesUntilLimit() > 0) {
										codes_ = mutableCopy(codes_);
									}
									while (input.getBytesUntilLimit() > 0) {
										codes_.addInt(input.readInt32());
									}
									input.popLimit(limit);
									break;
								// 290 is field 36; each occurrence appends one alias.
								case 290:
									if (!aliases_.isModifiable()) {
										aliases_ = mutableCopy(aliases_);
									}
									String alias = input.readString();
									aliases_.add(alias);
									break;
								// 354 is field 44; each occurrence appends one CacheEviction.
								case 354:
									if (!evictions_.isModifiable()) {
										evictions_ = mutableCopy(evictions_);
									}
									evictions_.add(input.readMessage(CacheEviction.getParser(), extensionRegistry));
									break;
								// Unknown fields are retained. A false return marks an end-group
								// tag, which ends this body when the group is read as field 2 of
								// CacheSnapshot.
								default:
									if (!parseUnknownField(tag, input)) {
										done = true;
									}
							}
						} catch (InvalidProtocolBufferException e) {
							// Errors are wrapped because dynamicMethod cannot throw checked
							// exceptions; the partial group is attached for the caller.
							throw new RuntimeException(e.setUnfinishedMessage(this));
						} catch (IOException e) {
							throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage())
									.setUnfinishedMessage(this));
						}
					}
					return DEFAULT_INSTANCE;
				case GET_DEFAULT_INSTANCE:
					return DEFAULT_INSTANCE;
				case GET_PARSER:
					// Double-checked creation of the parser, locked on CacheGroup.class so it
					// never contends with the other two messages' locks.
					if (PARSER == null) {
						synchronized (CacheGroup.class) {
							if (PARSER == null) {
								PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
							}
						}
					}
					return PARSER;
				default:
					throw new UnsupportedOperationException();
			}
		}

		/**
		 * Returns the CacheKey default when the field is null, so callers never see null.
		 */
		public CacheKey getHeader() {
			return header_ == null ? CacheKey.getDefaultInstance() : header_;
		}

		public boolean hasTitle() {
			return (presenceBits & 0x2) == 0x2;
		}

		public String getTitle() {
			return title_;
		}

		public boolean hasSummary() {
			return (presenceBits & 0x4) == 0x4;
		}

		public String getSummary() {
			return summary_;
		}

		public List<String> getLabelsList() {
			return labels_;
		}

		public List<Integer> getCodesList() {
			return codes_;
		}

		/**
		 * Same memoized sizing as CacheItem. Groups are sized as start tag + body + end tag, with
		 * no length prefix. Example: a 10-byte item under field 5 costs 1 + 10 + 1 = 12 bytes.
		 */
		@Override
		public int getSerializedSize() {
			int size = memoizedSerializedSize;
			if (size != -1) {
				return size;
			}
			size = 0;
			if ((presenceBits & 0x1) == 0x1) {
				size += CodedOutputStream.computeMessageSize(3, getHeader());
			}
			for (int i = 0; i < headers_.size(); i++) {
				size += CodedOutputStream.computeMessageSize(4, headers_.get(i));
			}
			for (int i = 0; i < items_.size(); i++) {
				size += CodedOutputStream.computeGroupSize(5, items_.get(i));
			}
			if ((presenceBits & 0x2) == 0x2) {
				size += CodedOutputStream.computeStringSize(10, getTitle());
			}
			if ((presenceBits & 0x4) == 0x4) {
				size += CodedOutputStream.computeStringSize(11, getSummary());
			}
			int labelsSize = 0;
			for (int i = 0; i < labels_.size(); i++) {
				labelsSize += CodedOutputStream.computeStringSizeNoTag(labels_.get(i));
			}
			// each repeated element carries a two-byte tag
			size += labelsSize + getLabelsList().size() * 2;
			int codesSize = 0;
			for (int i = 0; i < codes_.size(); i++) {
				codesSize += CodedOutputStream.computeInt32SizeNoTag(codes_.getInt(i));
			}
			// Codes use two-byte tag 248 each, matching the unpacked writes in writeTo.
			size += codesSize + getCodesList().size() * 2;
			int aliasesSize = 0;
			for (int i = 0; i < aliases_.size(); i++) {
				aliasesSize += CodedOutputStream.computeStringSizeNoTag(aliases_.get(i));
			}
			// Alias tag 290 is two bytes per element; evictions below use computeMessageSize,
			// which includes each tag and length prefix.
			size += aliasesSize + getAliasesList().size() * 2;
			for (int i = 0; i < evictions_.size(); i++) {
				size += CodedOutputStream.computeMessageSize(44, evictions_.get(i));
			}
			size += unknownFields.getSerializedSize();
			memoizedSerializedSize = size;
			return size;
		}

		public List<String> getAliasesList() {
			return aliases_;
		}

		/**
		 * Writes in field-number order, mirroring getSerializedSize term by term.
		 */
		@Override
		public void writeTo(CodedOutputStream output) throws IOException {
			if ((presenceBits & 0x1) == 0x1) {
				output.writeMessage(3, getHeader());
			}
			for (int i = 0; i < headers_.size(); i++) {
				output.writeMessage(4, headers_.get(i));
			}
			for (int i = 0; i < items_.size(); i++) {
				// writeGroup surrounds each item with start tag 43 and end tag 44, matching the
				// readGroup call during parsing.
				output.writeGroup(5, items_.get(i));
			}
			if ((presenceBits & 0x2) == 0x2) {
				output.writeString(10, getTitle());
			}
			if ((presenceBits & 0x4) == 0x4) {
				output.writeString(11, getSummary());
			}
			for (int i = 0; i < labels_.size(); i++) {
				output.writeString(20, labels_.get(i));
			}
			for (int i = 0; i < codes_.size(); i++) {
				output.writeInt32(31, codes_.getInt(i));
			}
			for (int i = 0; i < aliases_.size(); i++) {
				output.writeString(36, aliases_.get(i));
			}
			for (int i = 0; i < evictions_.size(); i++) {
				output.writeMessage(44, evictions_.get(i));
			}
			unknownFields.writeTo(output);
		}

		/**
		 * Builder seeded from DEFAULT_INSTANCE. It is obtained through NEW_BUILDER or toBuilder,
		 * for example when merging a repeated group in CacheSnapshot.
		 */
		public static final class CacheGroupBuilder
				extends GeneratedMessageLite.Builder<CacheGroup, CacheGroupBuilder>
				implements CacheGroupOrBuilder {

			private CacheGroupBuilder() {
				super(DEFAULT_INSTANCE);
			}
		}

		/**
		 * Marker interface implemented by CacheItem and its builder; it adds nothing beyond
		 * MessageLiteOrBuilder.
		 */
		public interface CacheItemOrBuilder extends MessageLiteOrBuilder {

		}

		static {
			// Built and frozen at class load, before any parse or builder can reach it.
			DEFAULT_INSTANCE = new CacheGroup();
			DEFAULT_INSTANCE.makeImmutable();
		}
	}

	/**
	 * Frozen shared empty snapshot, returned by getDefaultInstance and used to seed builders and
	 * the parser.
	 */
	private static final CacheSnapshot DEFAULT_INSTANCE;
	/**
	 * Created on the first GET_PARSER request; volatile for the double-checked lock.
	 */
	private static volatile Parser<CacheSnapshot> PARSER;

	/**
	 * Bits: 0x1 metadata_, 0x2 group_, 0x4 name_, 0x8 key_, 0x10 label_, 0x20 enabled_, 0x40
	 * source_, 0x80 limit_, 0x100 settings_, 0x200 description_, 0x400 stats_, 0x800 note_.
	 */
	private int presenceBits;
	private CacheMetadata metadata_;
	/**
	 * Written and read as a group, not as a length-prefixed message; getGroup substitutes the
	 * CacheGroup default when null.
	 */
	private CacheGroup group_;
	private String name_ = "";
	private String key_ = "";
	private String label_ = "";
	private boolean enabled_;
	private String source_ = "";
	/**
	 * The only repeated field at this level, which is why MAKE_IMMUTABLE freezes just this list.
	 */
	private Internal.ProtobufList<String> tags_ = GeneratedMessageLite.emptyProtobufList();
	private int limit_;
	private CacheSettings settings_;
	private String description_ = "";
	private CacheStats stats_;
	private String note_ = "";

	private CacheSnapshot() {
	}

	public static CacheSnapshot getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static Parser<CacheSnapshot> getParser() {
		return DEFAULT_INSTANCE.getParserForType();
	}

	@Override
	protected final Object dynamicMethod(
			MethodToInvoke methodToInvoke,
			Object arg0,
			Object arg1) {
		switch (methodToInvoke) {
			case NEW_MUTABLE_INSTANCE:
				return new CacheSnapshot();
			case IS_INITIALIZED:
				return DEFAULT_INSTANCE;
			// tags_ is the only list held directly by this message, so it is the only one frozen
			// here.
			case MAKE_IMMUTABLE:
				tags_.makeImmutable();
				return null;
			case NEW_BUILDER:
				return new CacheSnapshotBuilder();
			case VISIT:
				Visitor visitor = (Visitor) arg0;
				CacheSnapshot other = (CacheSnapshot) arg1;
				metadata_ = visitor.visitMessage(metadata_, other.metadata_);
				group_ = visitor.visitMessage(group_, other.group_);
				name_ = visitor.visitString(hasName(), name_, other.hasName(), other.name_);
				key_ = visitor.visitString(hasKey(), key_, other.hasKey(), other.key_);
				label_ = visitor.visitString(hasLabel(), label_, other.hasLabel(), other.label_);
				enabled_ = visitor.visitBoolean(hasEnabled(), enabled_, other.hasEnabled(), other.enabled_);
				source_ = visitor.visitString(hasSource(), source_, other.hasSource(), other.source_);
				tags_ = visitor.visitList(tags_, other.tags_);
				limit_ = visitor.visitInt(hasLimit(), limit_, other.hasLimit(), other.limit_);
				settings_ = visitor.visitMessage(settings_, other.settings_);
				description_ = visitor.visitString(hasDescription(), description_, other.hasDescription(), other.description_);
				stats_ = visitor.visitMessage(stats_, other.stats_);
				note_ = visitor.visitString(hasNote(), note_, other.hasNote(), other.note_);
				// A merge ORs the other side's bits in, so a field set on either side reports
				// present afterward.
				if (visitor == MergeFromVisitor.INSTANCE) {
					presenceBits |= other.presenceBits;
				}
				return this;
			case MERGE_FROM_STREAM:
				CodedInputStream input = (CodedInputStream) arg0;
				ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
				boolean done = false;
				while (!done) {
					try {
						int tag = input.readTag();
						switch (tag) {
							case 0:
								done = true;
								break;
							// 10 is field 1, length-delimited. A repeated metadata entry is merged
							// into the earlier one under bit 0x1.
							case 10:
								CacheMetadata.CacheMetadataBuilder metadataBuilder = null;
								if ((presenceBits & 0x1) == 0x1) {
									metadataBuilder = metadata_.toBuilder();
								}
								metadata_ = input.readMessage(CacheMetadata.getParser(), extensionRegistry);
								if (metadataBuilder != null) {
									metadataBuilder.mergeFrom(metadata_);
									metadata_ = metadataBuilder.buildPartial();
								}
								presenceBits |= 0x1;
								break;
							// 19 is field 2 with wire type 3. The group body ends at tag 20
							// (2<<3|4), which readGroup checks. A second group occurrence merges
							// into the first, as with message fields.
							case 19:
								CacheGroup.CacheGroupBuilder groupBuilder = null;
								if ((presenceBits & 0x2) == 0x2) {
									groupBuilder = group_.toBuilder();
								}
								group_ = input.readGroup(2, CacheGroup.getParser(), extensionRegistry);
								if (groupBuilder != null) {
									groupBuilder.mergeFrom(group_);
									group_ = groupBuilder.buildPartial();
								}
								presenceBits |= 0x2;
								break;
							// String fields: 66 is field 8, 74 field 9, 98 field 12 and 114 field
							// 14; a later occurrence overwrites an earlier one.
							case 66:
								String name = input.readString();
								presenceBits |= 0x4;
								name_ = name;
								break;
							case 74:
								String key = input.readString();
								presenceBits |= 0x8;
								key_ = key;
								break;
							case 98:
								String label = input.readString();
								presenceBits |= 0x10;
								label_ = label;
								break;
							// 104 is field 13, a varint read as a boolean.
							case 104:
								presenceBits |= 0x20;
								enabled_ = input.readBool();
								break;
							case 114:
								String source = input.readString();
								presenceBits |= 0x40;
								source_ = source;
								break;
							// 298 is field 37; each occurrence appends one tag string.
							case 298:
								if (!tags_.isModifiable()) {
									tags_ = mutableCopy(tags_);
								}
								String tagValue = input.readString();
								tags_.add(tagValue);
								break;
							// 304 is field 38, read as a varint int32 into limit_.
							case 304:
								presenceBits |= 0x80;
								limit_ = input.readInt32();
								break;
							// 314 is field 39; a repeated settings message merges under bit 0x100.
							case 314:
								CacheSettings.CacheSettingsBuilder settingsBuilder = null;
								if ((presenceBits & 0x100) == 0x100) {
									settingsBuilder = settings_.toBuilder();
								}
								settings_ = input.readMessage(CacheSettings.getParser(), extensionRegistry);
								if (settingsBuilder != null) {
									settingsBuilder.mergeFrom(settings_);
									settings_ = settingsBuilder.buildPartial();
								}
								presenceBits |= 0x100;
								break;
							// 370 is field 46 (description); 394 below is field 49 (stats, merged
							// under 0x400); 442 is field 55 (note).
							case 370:
								String description = input.readString();
								presenceBits |= 0x200;
								description_ = description;
								break;
							case 394:
								CacheStats.CacheStatsBuilder statsBuilder = null;
								if ((presenceBits & 0x400) == 0x400) {
									statsBuilder = stats_.toBuilder();
								}
								stats_ = input.readMessage(CacheStats.getParser(), extensionRegistry);
								if (statsBuilder != null) {
									statsBuilder.mergeFrom(stats_);
									stats_ = statsBuilder.buildPartial();
								}
								presenceBits |= 0x400;
								break;
							case 442:
								String note = input.readString();
								presenceBits |= 0x800;
								note_ = note;
								break;
							// Unrecognised tags are kept in unknownFields and written back by
							// writeTo.
							default:
								if (!parseUnknownField(tag, input)) {
									done = true;
								}
						}
					} catch (InvalidProtocolBufferException e) {
						throw new RuntimeException(e.setUnfinishedMessage(this));
					} catch (IOException e) {
						throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage())
								.setUnfinishedMessage(this));
					}
				}
				return DEFAULT_INSTANCE;
			case GET_DEFAULT_INSTANCE:
				return DEFAULT_INSTANCE;
			case GET_PARSER:
				// Double-checked creation of the parser, locked on CacheSnapshot.class.
				if (PARSER == null) {
					synchronized (CacheSnapshot.class) {
						if (PARSER == null) {
							PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
						}
					}
				}
				return PARSER;
			default:
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * Never returns null; an unset metadata reads as the CacheMetadata default.
	 */
	public CacheMetadata getMetadata() {
		return metadata_ == null ? CacheMetadata.getDefaultInstance() : metadata_;
	}

	public CacheGroup getGroup() {
		return group_ == null ? CacheGroup.getDefaultInstance() : group_;
	}

	public boolean hasName() {
		return (presenceBits & 0x4) == 0x4;
	}

	public String getName() {
		return name_;
	}

	public boolean hasKey() {
		return (presenceBits & 0x8) == 0x8;
	}

	public String getKey() {
		return key_;
	}

	public boolean hasLabel() {
		return (presenceBits & 0x10) == 0x10;
	}

	public String getLabel() {
		return label_;
	}

	public boolean hasEnabled() {
		return (presenceBits & 0x20) == 0x20;
	}

	public boolean hasSource() {
		return (presenceBits & 0x40) == 0x40;
	}

	public String getSource() {
		return source_;
	}

	public List<String> getTagsList() {
		return tags_;
	}

	public boolean hasLimit() {
		return (presenceBits & 0x80) == 0x80;
	}

	/**
	 * Presence comes only from bit 0x100; getSettings returns the default either way when the
	 * field is null.
	 */
	public boolean hasSettings() {
		return (presenceBits & 0x100) == 0x100;
	}

	public CacheSettings getSettings() {
		return settings_ == null ? CacheSettings.getDefaultInstance() : settings_;
	}

	public boolean hasDescription() {
		return (presenceBits & 0x200) == 0x200;
	}

	public String getDescription() {
		return description_;
	}

	public CacheStats getStats() {
		return stats_ == null ? CacheStats.getDefaultInstance() : stats_;
	}

	public boolean hasNote() {
		return (presenceBits & 0x800) == 0x800;
	}

	public String getNote() {
		return note_;
	}

	/**
	 * Memoized like the nested sizes. Example: a limit of 100 costs 2 bytes for tag 304 plus 1
	 * varint byte, 3 in total, and the group costs its body plus one-byte start and end tags.
	 */
	@Override
	public int getSerializedSize() {
		int size = memoizedSerializedSize;
		if (size != -1) {
			return size;
		}
		size = 0;
		if ((presenceBits & 0x1) == 0x1) {
			size += CodedOutputStream.computeMessageSize(1, getMetadata());
		}
		if ((presenceBits & 0x2) == 0x2) {
			size += CodedOutputStream.computeGroupSize(2, getGroup());
		}
		if ((presenceBits & 0x4) == 0x4) {
			size += CodedOutputStream.computeStringSize(8, getName());
		}
		if ((presenceBits & 0x8) == 0x8) {
			size += CodedOutputStream.computeStringSize(9, getKey());
		}
		if ((presenceBits & 0x10) == 0x10) {
			size += CodedOutputStream.computeStringSize(12, getLabel());
		}
		if ((presenceBits & 0x20) == 0x20) {
			size += CodedOutputStream.computeBoolSize(13, enabled_);
		}
		if ((presenceBits & 0x40) == 0x40) {
			size += CodedOutputStream.computeStringSize(14, getSource());
		}
		int tagsSize = 0;
		for (int i = 0; i < tags_.size(); i++) {
			tagsSize += CodedOutputStream.computeStringSizeNoTag(tags_.get(i));
		}
		// each repeated element carries a two-byte tag
		size += tagsSize + getTagsList().size() * 2;
		if ((presenceBits & 0x80) == 0x80) {
			size += CodedOutputStream.computeInt32Size(38, limit_);
		}
		if ((presenceBits & 0x100) == 0x100) {
			size += CodedOutputStream.computeMessageSize(39, getSettings());
		}
		if ((presenceBits & 0x200) == 0x200) {
			size += CodedOutputStream.computeStringSize(46, getDescription());
		}
		if ((presenceBits & 0x400) == 0x400) {
			size += CodedOutputStream.computeMessageSize(49, getStats());
		}
		if ((presenceBits & 0x800) == 0x800) {
			size += CodedOutputStream.computeStringSize(55, getNote());
		}
		size += unknownFields.getSerializedSize();
		memoizedSerializedSize = size;
		return size;
	}

	/**
	 * Writes in field-number order, emitting only fields whose presence bit is set, so the byte
	 * count equals getSerializedSize.
	 */
	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		if ((presenceBits & 0x1) == 0x1) {
			output.writeMessage(1, getMetadata());
		}
		if ((presenceBits & 0x2) == 0x2) {
			// writeGroup writes start tag 19, the group body and end tag 20, the layout that
			// readGroup expects when parsing.
			output.writeGroup(2, getGroup());
		}
		if ((presenceBits & 0x4) == 0x4) {
			output.writeString(8, getName());
		}
		if ((presenceBits & 0x8) == 0x8) {
			output.writeString(9, getKey());
		}
		if ((presenceBits & 0x10) == 0x10) {
			output.writeString(12, getLabel());
		}
		if ((presenceBits & 0x20) == 0x20) {
			output.writeBool(13, enabled_);
		}
		if ((presenceBits & 0x40) == 0x40) {
			output.writeString(14, getSource());
		}
		for (int i = 0; i < tags_.size(); i++) {
			output.writeString(37, tags_.get(i));
		}
		if ((presenceBits & 0x80) == 0x80) {
			output.writeInt32(38, limit_);
		}
		if ((presenceBits & 0x100) == 0x100) {
			output.writeMessage(39, getSettings());
		}
		if ((presenceBits & 0x200) == 0x200) {
			output.writeString(46, getDescription());
		}
		if ((presenceBits & 0x400) == 0x400) {
			output.writeMessage(49, getStats());
		}
		if ((presenceBits & 0x800) == 0x800) {
			output.writeString(55, getNote());
		}
		unknownFields.writeTo(output);
	}

	/**
	 * Builder seeded from DEFAULT_INSTANCE and created through NEW_BUILDER; it declares nothing
	 * beyond the library builder.
	 */
	public static final class CacheSnapshotBuilder
			extends GeneratedMessageLite.Builder<CacheSnapshot, CacheSnapshotBuilder>
			implements CacheSnapshotOrBuilder {

		private CacheSnapshotBuilder() {
			super(DEFAULT_INSTANCE);
		}
	}

	/**
	 * Marker interface implemented by CacheGroup and its builder; it adds nothing beyond
	 * MessageLiteOrBuilder.
	 */
	public interface CacheGroupOrBuilder extends MessageLiteOrBuilder {

	}

	static {
		// Built and frozen at class load, so getDefaultInstance and getParser never see a null or
		// mutable default.
		DEFAULT_INSTANCE = new CacheSnapshot();
		DEFAULT_INSTANCE.makeImmutable();
	}
}
