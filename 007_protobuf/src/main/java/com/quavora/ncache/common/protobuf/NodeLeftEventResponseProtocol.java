/*
 * Defines one protocol buffer message with four optional string fields: cluster IP, cluster port,
 * server IP and server port. Callers fill a Builder and build a single immutable message, or parse
 * one from bytes, streams or a CodedInputStream through the same Builder. Parsing dispatches on
 * wire tags 10, 18, 26 and 34 and keeps tags it does not know in the unknown-field set. The outer
 * class's static block builds the file descriptor and the reflection accessor table. The message's
 * static block forces that block to run before descriptors are used.
 */
package com.quavora.ncache.common.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

/**
 * Holder for the message type and its descriptor state; the private constructor keeps it from
 * being instantiated.
 */
public final class NodeLeftEventResponseProtocol {
  private NodeLeftEventResponseProtocol() {}
  /**
   * Empty because this descriptor declares no extensions, so nothing is added to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Immutable once built: only the nested Builder writes its has-flags and values, and the Builder
   * drops its reference on build.
   */
  public static final class NodeLeftEventResponse extends
      GeneratedMessage {
	 
	  
    // Use NodeLeftEventResponse.newBuilder() to construct.
    private NodeLeftEventResponse() {
      initFields();
    }
    /**
     * Skips initFields; the static block uses it for the default instance and then calls
     * initFields itself.
     */
    private NodeLeftEventResponse(boolean noInit) {}
    
    /**
     * Shared empty message; mergeFrom compares against it by identity to skip merging.
     */
    private static final NodeLeftEventResponse defaultInstance;
    public static NodeLeftEventResponse getDefaultInstance() {
      return defaultInstance;
    }
    
    public NodeLeftEventResponse getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Reads the outer class's static field, which stays null until the outer static block has
     * assigned descriptors.
     */
    public static final Descriptors.Descriptor getDescriptor() {
      return NodeLeftEventResponseProtocol.internal_static_com_quavora_ncache_common_protobuf_NodeLeftEventResponse_descriptor;
    }
    
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return NodeLeftEventResponseProtocol.internal_static_com_quavora_ncache_common_protobuf_NodeLeftEventResponse_fieldAccessorTable;
    }
    public UnknownFieldSet getUnknownFields() { return unknownFields; }
    
    // optional string clusterIp = 1;
    public static final int CLUSTERIP_FIELD_NUMBER = 1;
    /**
     * Presence is tracked apart from the value, so an explicitly set empty string still counts as
     * present and is serialized.
     */
    private boolean hasClusterIp;
    private java.lang.String clusterIp_ = "";
    public boolean hasClusterIp() { return hasClusterIp; }
    public java.lang.String getClusterIp() { return clusterIp_; }
    /**
     * Encodes to UTF-8 on every call and returns a new ByteString each time.
     */
    public ByteString getClusterIpBytes() { return ByteString.copyFromUtf8(clusterIp_); }
    
    // optional string clusterPort = 2;
    public static final int CLUSTERPORT_FIELD_NUMBER = 2;
    private boolean hasClusterPort;
    private java.lang.String clusterPort_ = "";
    public boolean hasClusterPort() { return hasClusterPort; }
    public java.lang.String getClusterPort() { return clusterPort_; }
    public ByteString getClusterPortBytes() { return ByteString.copyFromUtf8(clusterPort_); }
    
    // optional string serverIp = 3;
    public static final int SERVERIP_FIELD_NUMBER = 3;
    private boolean hasServerIp;
    private java.lang.String serverIp_ = "";
    public boolean hasServerIp() { return hasServerIp; }
    public java.lang.String getServerIp() { return serverIp_; }
    public ByteString getServerIpBytes() { return ByteString.copyFromUtf8(serverIp_); }

     // optional string serverPort = 4;
    public static final int SERVERPORT_FIELD_NUMBER = 4;
    private boolean hasServerPort;
    private java.lang.String serverPort_ = "";
    public boolean hasServerPort() { return hasServerPort; }
    public java.lang.String getServerPort() { return serverPort_; }
    public ByteString getServerPortBytes() { return ByteString.copyFromUtf8(serverPort_); }
    
    
    private void initFields() {
    }
    /**
     * No field is required, so every instance counts as initialized and the build checks never
     * fail.
     */
    public final boolean isInitialized() {
      return true;
    }
    
    /**
     * Writes fields in field-number order and only when their has-flag is set, then appends any
     * preserved unknown fields.
     */
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the memoized size before writing, so later size queries return the cached value.
      getSerializedSize();
      if (hasClusterIp()) {
        output.writeString(1, getClusterIp());
      }
      if (hasClusterPort()) {
        output.writeString(2, getClusterPort());
      }
      if (hasServerIp()) {
        output.writeString(3, getServerIp());
      }
      if (hasServerPort()) {
        output.writeString(4, getServerPort());
      }
      getUnknownFields().writeTo(output);
    }
    
    /**
     * -1 marks "not yet computed"; a real size is never negative, so the sentinel cannot collide.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Result is cached after the first call, so it reflects the field values at that moment.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (hasClusterIp()) {
        size += CodedOutputStream
          .computeStringSize(1, getClusterIp());
      }
      if (hasClusterPort()) {
        size += CodedOutputStream
          .computeStringSize(2, getClusterPort());
      }
      if (hasServerIp()) {
        size += CodedOutputStream
          .computeStringSize(3, getServerIp());
      }
      if (hasServerPort()) {
        size += CodedOutputStream
          .computeStringSize(4, getServerPort());
      }
      // Unknown fields kept from parsing are counted so the size matches what writeTo emits.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    public static NodeLeftEventResponse parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Each parse overload runs a fresh Builder through mergeFrom and buildParsed. Checked errors
      // from buildParsed surface as InvalidProtocolBufferException.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static NodeLeftEventResponse parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static NodeLeftEventResponse parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static NodeLeftEventResponse parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static NodeLeftEventResponse parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static NodeLeftEventResponse parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads a varint length prefix and then that many bytes. Returns null when the stream ends
     * before any message starts.
     */
    public static NodeLeftEventResponse parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static NodeLeftEventResponse parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static NodeLeftEventResponse parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static NodeLeftEventResponse parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * Each call creates a new Builder holding its own fresh result instance.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) { return newBuilder(); }
    /**
     * Seeds the Builder with the prototype's present fields and its unknown fields.
     */
    public static Builder newBuilder(NodeLeftEventResponse prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      /**
       * The message under construction; it becomes null after buildPartial, which is how a
       * finished Builder is detected.
       */
      private NodeLeftEventResponse result;
      
      private Builder() {}
      
      private static Builder create() {
        Builder builder = new Builder();
        builder.result = new NodeLeftEventResponse();
        return builder;
      }
      
      protected NodeLeftEventResponse internalGetResult() {
        return result;
      }
      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return NodeLeftEventResponseProtocol.internal_static_com_quavora_ncache_common_protobuf_NodeLeftEventResponse_fieldAccessorTable;
      }
      
      /**
       * Swaps in a new empty message instead of resetting fields, so every has-flag returns to
       * false.
       */
      public Builder clear() {
        if (result == null) {
          throw new IllegalStateException(
            "Cannot call clear() after build().");
        }
        result = new NodeLeftEventResponse();
        return this;
      }
      
      /**
       * Copies the current state into a new Builder through mergeFrom, so only present fields and
       * unknown fields carry over.
       */
      public Builder clone() {
        return create().mergeFrom(result);
      }
      
      public Descriptors.Descriptor
          getDescriptorForType() {
        return NodeLeftEventResponse.getDescriptor();
      }
      
      public NodeLeftEventResponse getDefaultInstanceForType() {
        return NodeLeftEventResponse.getDefaultInstance();
      }
      
      public boolean isInitialized() {
        return result.isInitialized();
      }
      /**
       * Tests result for null first, so a second build reaches buildPartial's
       * IllegalStateException instead of a NullPointerException.
       */
      public NodeLeftEventResponse build() {
        if (result != null && !isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      /**
       * Used by the parse methods so an uninitialized message would report as
       * InvalidProtocolBufferException. With isInitialized always true, this check passes while
       * result is set.
       */
      private NodeLeftEventResponse buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * Hands over the instance itself, not a copy, so the Builder can't be used after this.
       */
      public NodeLeftEventResponse buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        NodeLeftEventResponse returnMe = result;
        // Unknown fields gathered on the Builder are attached here, because parsing stores them on
        // the Builder rather than on the message.
        returnMe.unknownFields = getUnknownFields();
        // Clearing the reference makes any later build or clear on this Builder throw
        // IllegalStateException.
        result = null;
        return returnMe;
      }
      
      /**
       * Same-type messages take the typed fast path; other messages fall back to the generic
       * descriptor-based merge in the superclass.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof NodeLeftEventResponse) {
          return mergeFrom((NodeLeftEventResponse)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      public Builder mergeFrom(NodeLeftEventResponse other) {
        // Merging the shared empty instance changes nothing, so it returns early by identity.
        if (other == NodeLeftEventResponse.getDefaultInstance()) return this;
        // Only present fields overwrite; a field absent in other leaves this Builder's value as it
        // is, and a present one replaces it.
        if (other.hasClusterIp()) {
          setClusterIp(other.getClusterIp());
        }
        if (other.hasClusterPort()) {
          setClusterPort(other.getClusterPort());
        }
        if (other.hasServerIp()) {
          setServerIp(other.getServerIp());
        }
        if (other.hasServerPort()) {
          setServerPort(other.getServerPort());
        }
        // Unknown fields are combined rather than replaced.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Reads tag after tag until input ends. Each known field tag is (field number << 3) | 2 for
       * a length-delimited string, so field 1 is 10, field 2 is 18, field 3 is 26 and field 4 is
       * 34. When a field repeats, the last value read wins.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Starts from the unknown fields already held so a merge keeps them and adds new ones.
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at end of input, which ends the loop and stores the unknown fields
            // gathered so far.
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            default: {
              // Unrecognized tags are stored in the unknown set. parseUnknownField returns false
              // on an end-group tag, which also stops parsing.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            // A cluster IP read from the stream goes through the setter, so its has-flag is set
            // even when the string is empty.
            case 10: {
              setClusterIp(input.readString());
              break;
            }
            case 18: {
              setClusterPort(input.readString());
              break;
            }
            case 26: {
              setServerIp(input.readString());
              break;
            }
			case 34: {
              setServerPort(input.readString());
              break;
            }
          }
        }
      }
      
      
      // optional string clusterIp = 1;
      public boolean hasClusterIp() {
        return result.hasClusterIp();
      }
      public java.lang.String getClusterIp() {
        return result.getClusterIp();
      }
      public ByteString getClusterIpBytes() { return result.getClusterIpBytes(); }
      /**
       * Decodes the bytes as UTF-8 and then applies the same null check and has-flag as the String
       * setter.
       */
      public Builder setClusterIpBytes(ByteString value) { return setClusterIp(value.toStringUtf8()); }
      /**
       * Rejects null so every present value is a real string; writeTo and getSerializedSize depend
       * on that.
       */
      public Builder setClusterIp(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // Writes straight into the message's private fields, which the nested class can reach inside the
  // same outer class.
  result.hasClusterIp = true;
        result.clusterIp_ = value;
        return this;
      }
      public Builder clearClusterIp() {
        result.hasClusterIp = false;
        // Resets the value to the default instance's empty string, so a cleared field reads the
        // same as one never set.
        result.clusterIp_ = getDefaultInstance().getClusterIp();
        return this;
      }
      
      // optional string clusterPort = 2;
      public boolean hasClusterPort() {
        return result.hasClusterPort();
      }
      public java.lang.String getClusterPort() {
        return result.getClusterPort();
      }
      public ByteString getClusterPortBytes() { return result.getClusterPortBytes(); }
      public Builder setClusterPortBytes(ByteString value) { return setClusterPort(value.toStringUtf8()); }
      public Builder setClusterPort(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasClusterPort = true;
        result.clusterPort_ = value;
        return this;
      }
      public Builder clearClusterPort() {
        result.hasClusterPort = false;
        result.clusterPort_ = getDefaultInstance().getClusterPort();
        return this;
      }
      
      // optional string serverIp = 3;
      public boolean hasServerIp() {
        return result.hasServerIp();
      }
      public java.lang.String getServerIp() {
        return result.getServerIp();
      }
      public ByteString getServerIpBytes() { return result.getServerIpBytes(); }
      public Builder setServerIpBytes(ByteString value) { return setServerIp(value.toStringUtf8()); }
      public Builder setServerIp(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasServerIp = true;
        result.serverIp_ = value;
        return this;
      }
      public Builder clearServerIp() {
        result.hasServerIp = false;
        result.serverIp_ = getDefaultInstance().getServerIp();
        return this;
      }
		  
	// optional string serverPort = 4;
      public boolean hasServerPort() {
        return result.hasServerPort();
      }
      public java.lang.String getServerPort() {
        return result.getServerPort();
      }
      public ByteString getServerPortBytes() { return result.getServerPortBytes(); }
      public Builder setServerPortBytes(ByteString value) { return setServerPort(value.toStringUtf8()); }
      public Builder setServerPort(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasServerPort = true;
        result.serverPort_ = value;
        return this;
      }
      public Builder clearServerPort() {
        result.hasServerPort = false;
        result.serverPort_ = getDefaultInstance().getServerPort();
        return this;
      }
    }
    
    static {
      // Creates the default instance through the no-init constructor before anything can ask for
      // it.
      defaultInstance = new NodeLeftEventResponse(true);
      // Calling this empty method loads the outer class and runs its static block, so the
      // descriptor and accessor table exist before reflection uses them.
      NodeLeftEventResponseProtocol.internalForceInit();
      defaultInstance.initFields();
    }

  }
  
  /**
   * Both fields below are set only inside the descriptor assigner, during outer class
   * initialization.
   */
  private static Descriptors.Descriptor
    internal_static_com_quavora_ncache_common_protobuf_NodeLeftEventResponse_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable
      internal_static_com_quavora_ncache_common_protobuf_NodeLeftEventResponse_fieldAccessorTable;
  
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor, split into string pieces; the protobuf runtime parses it to
    // rebuild the message's schema.
    String[] descriptorData = {
      "\n\033NodeLeftEventResponse.proto\022%com.alach" +
      "isoft.ncache.common.protobuf\"e\n\025NodeLef" +
      "tEventResponse\022\021\n\tclusterIp\030\001 \001(\t\022\023\n\013cl" +
      "usterPort\030\002 \001(\t\022\020\n\010serverIp\030\003 \001(\t\022\022\n\nse" +
      "rverPort\030\004 \001(\tB\037B\035NodeLeftEventResponsePr" +
      "otocol"
    };
    // The runtime calls this back once the FileDescriptor is built, and it fills the static
    // descriptor fields.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          descriptor = root;
          // Index 0 picks the only message type that this file descriptor declares.
          internal_static_com_quavora_ncache_common_protobuf_NodeLeftEventResponse_descriptor =
            getDescriptor().getMessageTypes().get(0);
          internal_static_com_quavora_ncache_common_protobuf_NodeLeftEventResponse_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_com_quavora_ncache_common_protobuf_NodeLeftEventResponse_descriptor,
              new java.lang.String[] { "ClusterIp", "ClusterPort", "ServerIp", "ServerPort", },
              NodeLeftEventResponse.class,
              NodeLeftEventResponse.Builder.class);
          // Returns null because there are no extensions to register.
          return null;
        }
      };
    // Builds the descriptor with no dependency files and then invokes the assigner above.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
  }
  
  /**
   * Empty on purpose; calling it only triggers initialization of this class.
   */
  public static void internalForceInit() {}
}
