package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MerkleTree implements Serializable {

	// the root node of the merkle tree 
	private TreeNode root = null;

	// total number of physical nodes used for creating of the leaves 
	private int leafCount;

	/**
	 * Default constructor from root node
	 */
	private MerkleTree(TreeNode root) {
		this.root = root;
	}

	private static final int EXECS = Runtime.getRuntime().availableProcessors();
	private static final long serialVersionUID = 7077452868881096887L;
	// daemon threads, so that the pool does not keep the JVM running
	public final static ExecutorService executorService = Executors
			.newFixedThreadPool(EXECS, r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});

	/**
	 * Creates a Merkle Tree from input data, calculating the digests based on
	 * the given message digest object and the input byte array.
	 * 
	 * @param md
	 *            the message digest object.
	 * @param shardSize
	 *            the number of bytes hashed into each leaf.
	 * @param data
	 *            a byte array.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static MerkleTree createTree(final MessageDigest md, final int shardSize,
			final byte[] data) {

		if (data == null || data.length == 0) {
			// Empty or null input gives a single node over zero bytes and a leaf count of 0.
			return new MerkleTree(new TreeNode(md, new byte[0], 0, 0));
		}

		int leafCount;

		// The leaf count is rounded up: 10 bytes with shardSize 4 give 3 leaves, the last covering
		// 2 bytes. A shardSize of 0 throws ArithmeticException here.
		if (data.length % shardSize != 0) {
			// there is one more node that contains the 'rest' of the data
			leafCount = data.length / shardSize + 1;
		} else {
			leafCount = data.length / shardSize;
		}

		Future[] tasks = new Future[EXECS];
		// With 10 leaves and 4 processors this is 2, so tasks 0 to 2 take leaves 0 to 5 and the
		// last task takes 6 to 9; with fewer leaves than processors it is 0 and the last task
		// takes them all.
		final int shardsPerThread = leafCount / tasks.length;
		// this will be passed to createTreeIter
		final TreeNode[] leafs = new TreeNode[leafCount];

		// create the tasks for computing the TreeNode digests
		for (int i = 0; i < tasks.length - 1; ++i) {
			final int threadNumber = i;
			tasks[i] = executorService.submit(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					// Each task hashes with its own clone, so no MessageDigest instance is shared
					// between threads.
					MessageDigest localMD = (MessageDigest) md.clone();
					for (int i = threadNumber * shardsPerThread, end = (threadNumber + 1)
							* shardsPerThread; i < end; ++i) {
						try {
							leafs[i] = new TreeNode(localMD, data, i * shardSize,
									shardSize);
						} catch (Exception e) {
							e.printStackTrace();

						}

					}
					return true;
				}
			});
		}

		// the last task also takes the leaves left over by the integer division
		tasks[tasks.length - 1] = executorService.submit(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				MessageDigest localMD = (MessageDigest) md.clone();
				// The last task starts where the others stop and runs to leafCount, taking the
				// remainder of the division.
				for (int i = (tasks.length - 1) * shardsPerThread; i < leafCount; ++i) {
					leafs[i] = new TreeNode(localMD, data, i * shardSize, shardSize);
				}
				return true;
			}

		});

		// wait for the tasks to finish
		try {
			for (Future task : tasks) {
				task.get();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		MerkleTree ret = createTreeIter(md, leafs);
		ret.setLeafCount(leafCount);
		return ret;

	}

	/**
	 * A more "online" way of creating the merkle tree
	 * 
	 * @param md
	 *            the message digest used for hashing
	 * @param nodes
	 *            the array of input nodes
	 * @return the resulting tree
	 */
	private static MerkleTree createTreeIter(MessageDigest md, TreeNode[] nodes) {

		// used to emulate the tree division the recursive method does
		Stack<TreeNode> stack = new Stack<TreeNode>();

		for (int i = 0; i < nodes.length; i += 2) {

			// try to get a leaf
			TreeNode left = nodes[i];

			if (left == null) {
				// should never happen
				System.out.println(i);
				System.out.println(nodes.length);
				break;
			}

			// if we failed to get a leaf, it will be null
			TreeNode right = null;
			try {
				// With an odd count, i + 1 is past the end; the exception is caught and the last
				// node gets a null sibling.
				right = nodes[i + 1];
			} catch (Exception e) {
				e.printStackTrace();
				// we failed at getting the second leaf.. no big deal..
			}

			// make a parent and put it in the stack
			TreeNode crt = new TreeNode(md, left, right);
			while (true) {

				// if there is no parent to add the node to
				if (stack.isEmpty()) {
					// we just put the node in the stack
					stack.push(crt);
					break;
				}

				// we need to check whether we can add another layer of depth
				left = stack.pop();

				// Merging only equal heights works like a binary counter: with 6 leaves, pairs p0
				// and p1 merge into one height-2 node while p2 stays on top at height 1.
				if (left.height() != crt.height()) {
					// we put both back in the stack
					stack.push(left);
					stack.push(crt);
					break;
				}

				crt = new TreeNode(md, left, crt);
			}
		}

		// if we have more than one element, we create an unbalanced tree !!!
		// this may not be the correct behaviour, but let's go with this
		while (stack.size() > 1) {
			TreeNode first = stack.pop();
			TreeNode second = stack.pop();

			// The stack's heights fall from bottom to top, so first is always the lower subtree;
			// wrapping it with null siblings raises it one level per pass until it matches second.
			while (first.height() != second.height()) {
				// IN-PLACE add dummy nodes to equalize the height
				first = new TreeNode(md, first, null);
			}

			// Second was pushed earlier, so it goes on the left and the leaf order is kept.
			TreeNode crt = new TreeNode(md, second, first);
			stack.push(crt);
		}

		// make the resulting tree
		MerkleTree mt = new MerkleTree(stack.pop());
		mt.leafCount = nodes.length;
		return mt;
	}

	/**
	 * Creates a Merkle Tree from an array of TreeNode objects (normally all
	 * leaves).
	 * 
	 * @param nodes
	 *            the array of TreeNode objects.
	 * @return a merkle tree.
	 */
	private static MerkleTree createTree(MessageDigest md, TreeNode[] nodes) {
		if (nodes.length == 0) {
			// No nodes give a tree with a null root.
			return new MerkleTree(null);
		}
		if (nodes.length == 1) {
			return new MerkleTree(nodes[0]);
		}
		// make a new tree levle
		TreeNode[] intNodes = new TreeNode[(nodes.length + 1) / 2];

		// add the parents
		for (int i = 0; i < nodes.length; i += 2) {
			TreeNode left = nodes[i];
			TreeNode right = null;
			try {
				right = nodes[i + 1];
			} catch (Exception e) {
			}

			intNodes[i / 2] = new TreeNode(md, left, right);
		}
		// repeat the process one level higher
		return createTree(md, intNodes);
	}

	/**
	 * Returns the height, that is overall number of levels - 1 (so a single
	 * node has height 0).
	 * 
	 * @return the tree's height.
	 * 
	 */
	public int getHeight() {
		// A null root reports 0, the same height as a single node.
		if (root == null) {
			return 0;
		}
		return root.height();
	}

	/**
	 * Returns the root hash of the Merkle tree.
	 * 
	 * @return a byte array containing the root hash of the tree.
	 */
	public byte[] getRootHash() {
		return root.digest();
	}

	public List<TreeNode> getLeafs() {
		List<TreeNode> ret = new LinkedList<TreeNode>();
		getLeafs(ret, root);
		return ret;
	}

	private void getLeafs(List<TreeNode> leafs, TreeNode crt) {
		if (crt == null) {
			return;
		}
		if (crt.isLeaf()) {
			leafs.add(crt);
		} else {
			getLeafs(leafs, crt.leftTree());
			getLeafs(leafs, crt.rightTree());
		}
	}

	// returns physical number of leafs used during calculation of a leaf
	public int getLeafCount() {
		return leafCount;
	}

	
	public void setLeafCount(int leafCount){
		this.leafCount = leafCount;
	}
	
	/**
	 * Retrieves the indexes of the data blocks without differences, compared to
	 * another Merkle tree, aka which blocks don't have to be resent to the
	 * directory.
	 * 
	 * @return The list of indexed of the unmodified local blocks
	 */
	public HashSet<Integer> getEqualPageIndexs(MerkleTree other) {

		HashSet<Integer> l = new HashSet<Integer>();
		if (this.root == null || other == null) {
			return l;
		}

        System.out.println("getEqualPageIndexs : this.getHeight() : " +this.getHeight()+" other.getHeight() : "+other.getHeight());

		// trees are equal
		if (Arrays.equals(this.root.digest(), other.root.digest())) {
			// Indices run over 2^height slots, so a height-3 root reports pages 0 to 7, padded
			// slots included.
			for (int i = 0; i < (int) Math.pow(2, root.height()); i++) {
				l.add(i);
			}
			return l;
		}

		// trees have nothing in common
		if (root.isLeaf() || other.root.isLeaf()) {
			return l;
		}

		// see if half of the pages are equal
		if (Arrays.equals(root.left.digest(), other.root.left.digest())) {

			for (int i = 0; i < (int) Math.pow(2, root.height()) / 2; i++) {
				l.add(i);
			}

		} else {
			searchEquals(l, root.left, other.root.left, 0, 1);
		}

		// A root padded with a null sibling has no right half to compare.
		if (root.right == null || other.root.right == null) {
			return l;
		}

		if (Arrays.equals(root.right.digest(), other.root.right.digest())) {

			for (int i = (int) Math.pow(2, root.height()) / 2; i < (int) Math.pow(2,
					root.height()); i++) {
				l.add(i);
			}
			return l;

		}

		searchEquals(l, root.right, other.root.right,
				(int) Math.pow(2, root.height()) / 2, 1);

		return l;

	}

	// common version
	private void searchEquals(HashSet<Integer> pages, TreeNode one,
			TreeNode other, int leftMostIdx, int depth) {

		// first search for the child nodes
		if (one.left != null && other.left != null) {
			if (Arrays.equals(one.left.digest(), other.left.digest())) {
				// leftMostIdx is the first page under one; its left half covers 2^height / 2
				// pages, so height 2 at index 4 gives pages 4 and 5.
				for (int i = leftMostIdx; i < (int) Math.pow(2, one.height())
						/ 2 + leftMostIdx; i++) {
					pages.add(i);
				}
			} else {
				searchEquals(pages, one.left, other.left, 0 + leftMostIdx,
						depth + 1);
			}
		}

		if (one.isLeaf() || other.isLeaf()) {

			if (Arrays.equals(one.digest(), other.digest())) {
				int n_pages = (int) Math.pow(2, depth);
				// This reduces to leftMostIdx.
				int idx = n_pages - (n_pages - leftMostIdx);
				pages.add(idx);
			}

			return;
		}

		// now search for the right child node
		if (one.right != null && other.right != null) {
			if (Arrays.equals(one.right.digest(), other.right.digest())) {

				for (int i = (int) Math.pow(2, one.height()) / 2 + leftMostIdx; i < (int) Math
						.pow(2, one.height()) + leftMostIdx; i++) {
					pages.add(i);
				}

				return;

			} else {
				// The right half starts halfway along: height 2 at index 4 starts at page 6.
				searchEquals(pages, one.right, other.right,
						(int) Math.pow(2, one.height()) / 2 + leftMostIdx,
						depth + 1);
			}
		}

	}
	
	static String toHexString(byte[] array){
		StringBuilder str = new StringBuilder();
		str.append("[");
		boolean isFirst = true;
		for(int idx=0; idx<array.length; ++idx) {
			byte b = array[idx];
			if(isFirst) {
				isFirst = false;
			}else{
				str.append(",");
			}
			int hiVal = (b & 0xF0) >> 4;
			int loVal =  b & 0x0F;
			// Values 10 to 15 get 7 added, skipping from '9' to 'A', so 0xAF prints as "AF".
			str.append((char)('0' + (hiVal + (hiVal/10)*7)));
			str.append((char)('0' + (loVal + (loVal/10)*7)));
 		}
		str.append("]");
		return str.toString();
	}

	private List<List<TreeNode>> traverseLevels(TreeNode root) {
		if (root == null)
			return Collections.emptyList();

		List<List<TreeNode>> levels = new LinkedList<>();
		Queue<TreeNode> nodes = new LinkedList<>();

		nodes.add(root);

		// construir lista de nodos por profundidad
		while (!nodes.isEmpty()) {

			List<TreeNode> level = new ArrayList<>(nodes.size());
			levels.add(level);

			// The loop runs over a snapshot, so children added to the queue land in the next
			// level, while poll drops each visited node from the front.
			for (TreeNode node : new ArrayList<>(nodes)) {

				level.add(node);

				if (node.left != null)
					nodes.add(node.left);
				if (node.right != null)
					nodes.add(node.right);

				nodes.poll();
			}
		}

		return levels;
	}

	@Override
	public String toString() {
		String ret = "\n";
		List<List<TreeNode>> levels = this.traverseLevels(root);
		for (List<TreeNode> level : levels) {
			for (TreeNode node : level) {
				ret += node.height() + " : " + node.toString() + " ";
			}
			ret += "\n";
		}
		return ret;

	}

	private void prettyPrint(TreeNode node, int indent) {

		for (int idx = 0; idx < indent; ++idx) {
			System.out.print(" ");
		}

		System.out.println(node);

		if (node.left != null && node.right != null) {
			// Children are printed only when both exist.
			prettyPrint(node.left, indent - indent / 2);
			prettyPrint(node.right, indent + indent / 2);
		}

	}

	public void prettyPrint() {
		prettyPrint(root, (int) Math.pow(2, root.height()) / 2);
	}

}
