package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;

/**
 * A node of a Merkle tree: a leaf holds the digest of one shard of the data,
 * an inner node the digest of its children's digests.
 */
public class TreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	// the children, both null for a leaf; right may be null for an inner node
	final TreeNode left;
	final TreeNode right;

	// the digest of this node
	private final byte[] digest;

	// 0 for a leaf, one more for each level above
	private final int height;

	/**
	 * Creates a leaf from the digest of a part of the data.
	 * 
	 * @param md
	 *            the message digest object.
	 * @param data
	 *            a byte array.
	 * @param offset
	 *            the index of the first byte hashed.
	 * @param length
	 *            the number of bytes hashed, fewer where the data ends before.
	 */
	public TreeNode(MessageDigest md, byte[] data, int offset, int length) {
		this.left = null;
		this.right = null;
		this.height = 0;
		// The digest object is shared between nodes, so state left by another caller is cleared
		// first.
		md.reset();
		// This clips the last shard: with 75 bytes of data, offset 64 and length 16, only 11 bytes
		// are hashed. Offset must not exceed data.length.
		md.update(data, offset, Math.min(length, data.length - offset));
		this.digest = md.digest();
	}

	/**
	 * Creates an inner node from the digests of its children.
	 * 
	 * @param md
	 *            the message digest object.
	 * @param left
	 *            the left child.
	 * @param right
	 *            the right child, or null.
	 */
	public TreeNode(MessageDigest md, TreeNode left, TreeNode right) {
		this.left = left;
		this.right = right;
		// Height comes from the left child only, so a right child is taken to sit on the same
		// level.
		this.height = left.height() + 1;
		md.reset();
		md.update(left.digest());
		// With no right child, the digest is the hash of the left digest alone, not a copy of it.
		if (right != null) {
			md.update(right.digest());
		}
		this.digest = md.digest();
	}

	/**
	 * Returns the height of this node (a leaf has height 0).
	 * 
	 * @return the node's height.
	 */
	public int height() {
		return height;
	}

	/**
	 * Returns the digest of this node.
	 * 
	 * @return a byte array containing the digest.
	 */
	public byte[] digest() {
		// The stored array itself is returned, so changing it changes this node's digest.
		return digest;
	}

	/**
	 * Tells whether this node is a leaf.
	 * 
	 * @return true if the node has no children.
	 */
	public boolean isLeaf() {
		return left == null && right == null;
	}

	/**
	 * Returns the left child.
	 * 
	 * @return the left child, or null.
	 */
	public TreeNode leftTree() {
		return left;
	}

	/**
	 * Returns the right child.
	 * 
	 * @return the right child, or null.
	 */
	public TreeNode rightTree() {
		return right;
	}

	@Override
	public String toString() {
		return MerkleTree.toHexString(digest);
	}

}
