/*
 * Builds length-limited Huffman code lengths from symbol counts and assigns canonical codes from
 * those lengths. build merges nodes through a min-heap, sets each node's length to its parent's
 * plus one, caps the lengths at maxSize and rebalances the counts, then passes the per-symbol
 * lengths to the public constructor. The constructor counts the lengths, gives consecutive codes
 * within each length, and records minLength and maxLength for findSymbol. heap, weight, depth and
 * parent are working state of build only.
 */
package unnamed;

public final class HuffmanTree {
   public int heapCount;
   /**
    * Merged nodes are stored downward from the end of heap; afterwards heap[heapEnd] is the root
    * and each parent sits before its children.
    */
   public int heapEnd;
   public int maxSymbol;
   public int[] heap;
   public int[] depth;
   public int[] weight;
   public int[] parent;
   public int[] codes;
   public byte[] lengths;
   public byte maxLength = 0;
   public int minLength;

   public HuffmanTree(byte[] lengths) {
      this.lengths = lengths;
      this.codes = new int[lengths.length];

      for (int code = 0; code < this.codes.length; code++) {
         // Symbols of length 0 keep code -1.
         this.codes[code] = -1;
      }

      this.assignCodes(this.countLengths());
      this.computeMinLength();
   }

   private HuffmanTree() {
   }

   public static HuffmanTree build(int[] frequencies, int maxSize) {
      // Leaves room for every symbol plus the internal nodes, whose numbers start at
      // frequencies.length.
      int nodeCount = frequencies.length * 2 + 1;
      HuffmanTree tree = new HuffmanTree();
      tree.lengths = new byte[nodeCount];
      tree.codes = new int[frequencies.length];
      tree.heap = new int[nodeCount];
      tree.heapEnd = nodeCount;
      tree.depth = new int[nodeCount];
      int treeNode = frequencies.length;
      tree.weight = new int[nodeCount];
      tree.parent = new int[nodeCount];
      System.arraycopy(frequencies, 0, tree.weight, 0, frequencies.length);
      int aux = 0;

      int n;
      while(aux < frequencies.length) {
         if (frequencies[aux] != 0) {
            // The heap is 1-based; only symbols with a nonzero count enter it.
            tree.heap[++tree.heapCount] = aux;
            tree.maxSymbol = aux;
            tree.depth[aux] = 0;
         } else {
            tree.lengths[aux] = 0;
         }

         ++aux;
      }

      // a tree needs at least two leaves, so dummy symbols are added
      while(tree.heapCount < 2) {
         // If maxSymbol is below 2 the next symbol is added, otherwise symbol 0, each with weight
         // 1. E.g. only symbol 256 present adds symbol 0, and both get length 1; no symbols at all
         // adds 1 and 2.
         tree.heap[++tree.heapCount] = aux = tree.maxSymbol < 2 ? ++tree.maxSymbol : 0;
         tree.weight[aux] = 1;
         tree.depth[aux] = 0;
      }

      for(n = tree.heapCount / 2; n >= 1; --n) {
         siftDown(tree, n);
      }

      do {
         // Each pass removes the two lightest nodes and puts their parent back at the top, with
         // the summed weight and a depth one more than the deeper child.
         n = popMin(tree);
         aux = tree.heap[1];
         tree.heap[--tree.heapEnd] = n;
         tree.heap[--tree.heapEnd] = aux;
         tree.weight[treeNode] = tree.weight[n] + tree.weight[aux];
         tree.depth[treeNode] = Math.max(tree.depth[n], tree.depth[aux]) + 1;
         tree.parent[aux] = treeNode;
         tree.parent[n] = treeNode;
         tree.heap[1] = treeNode++;
         siftDown(tree, 1);
      } while(tree.heapCount >= 2);

      // The root's length stays 0 from the array default, so the walk below gives each node its
      // parent's length plus one.
      tree.heap[--tree.heapEnd] = tree.heap[1];
      int[] lengthCount = new int[maxSize + 1];
      int extraBits = 0;

      int nodeBits;
      for(n = tree.heapEnd + 1; n < nodeCount; ++n) {
         treeNode = tree.heap[n];
         nodeBits = (byte)(tree.lengths[tree.parent[treeNode]] + 1);
         if (nodeBits > maxSize) {
            nodeBits = (byte)maxSize;
            ++extraBits;
         }

         tree.lengths[treeNode] = (byte)nodeBits;
         // Only leaves enter the per-length counts.
         if (treeNode <= tree.maxSymbol) {
            ++lengthCount[nodeBits];
            if (nodeBits > tree.maxLength) {
               tree.maxLength = (byte)nodeBits;
            }
         }
      }

      // some lengths were clipped to maxSize: rebalance the counts, then reassign them to the leaves
      if (extraBits > 0) {
         do {
            // Each pass moves a leaf from the deepest length below maxLength that has one down a
            // level, and lifts a leaf of length maxLength up beside it as its sibling; this makes
            // room for two clipped leaves.
            int bits = tree.maxLength - 1;

            while(lengthCount[bits] == 0) {
               --bits;
            }

            --lengthCount[bits];
            lengthCount[bits + 1] += 2;
            --lengthCount[tree.maxLength];
            extraBits -= 2;
         } while(extraBits > 0);

         // Lengths are handed out again from maxSize downward, walking heap back from its end,
         // where the earliest merged nodes lie.
         for(treeNode = maxSize; treeNode != 0; --treeNode) {
            for(nodeBits = lengthCount[treeNode]; nodeBits != 0; --nodeBits) {
               aux = tree.heap[--n];
               if (aux > tree.maxSymbol) {
                  // An internal node does not use up a count.
                  ++nodeBits;
               } else {
                  if (tree.lengths[aux] != treeNode) {
                     tree.lengths[aux] = (byte)treeNode;
                  }
               }
            }
         }
      }

      // Only the symbol entries are kept; internal node lengths are dropped.
      byte[] lengths = new byte[frequencies.length];
      System.arraycopy(tree.lengths, 0, lengths, 0, lengths.length);
      return new HuffmanTree(lengths);
   }

   private static int popMin(HuffmanTree tree) {
      int minimum = tree.heap[1];
      tree.heap[1] = tree.heap[tree.heapCount--];
      siftDown(tree, 1);
      return minimum;
   }

   private static boolean isLess(HuffmanTree tree, int node1, int node2) {
      // node1 is less when it is lighter, or equal in weight and no deeper; e.g. of two nodes of
      // weight 3 with depths 0 and 1, the depth-0 one comes first.
      if (tree.weight[node1] >= tree.weight[node2] && (tree.weight[node1] != tree.weight[node2] || tree.depth[node1] > tree.depth[node2])) {
         return false;
      } else {
         return true;
      }
   }

   private static void siftDown(HuffmanTree tree, int k) {
      int v = tree.heap[k];

      int j;
      for(j = k << 1; j <= tree.heapCount; j <<= 1) {
         if (j < tree.heapCount && isLess(tree, tree.heap[j + 1], tree.heap[j])) {
            ++j;
         }

         int auxJ = tree.heap[j];
         if (isLess(tree, v, auxJ)) {
            break;
         }

         tree.heap[k] = auxJ;
         k = j;
      }

      tree.heap[k] = v;
   }

   // canonical code assignment from the per-length counts
   private void assignCodes(int[] bl_count) {
      int code = 0;
      int[] next_code = new int[this.maxLength + 1];

      for(byte bits = 1; bits <= this.maxLength; ++bits) {
         // This computes the first code of each length from the counts of the previous length,
         // e.g. counts {1:0, 2:1, 3:2} give 2-bit codes starting at 0 and 3-bit codes starting at
         // 2. No symbol is counted under length 0.
         code = code + bl_count[bits - 1] << 1;
         next_code[bits] = code;
      }

      // Within one length, codes rise with symbol number: lengths A 2, B 3, C 3 give A 00, B 010,
      // C 011.
      for(int codeIter = 0; codeIter < this.codes.length; ++codeIter) {
         byte len = this.lengths[codeIter];
         if (len != 0) {
            this.codes[codeIter] = next_code[len];
            ++next_code[len];
         }
      }

   }

   private int[] countLengths() {
      int[] lengthsCounter = new int[32];

      for(int i = 0; i < this.lengths.length; ++i) {
         byte len = this.lengths[i];
         if (len != 0) {
            ++lengthsCounter[len];
         }

         if (len > this.maxLength) {
            this.maxLength = len;
         }
      }

      return lengthsCounter;
   }

   private void computeMinLength() {
      // If every length is 0, minLength and maxLength both stay 0.
      this.minLength = this.maxLength;

      for(int i = 0; i < this.lengths.length; ++i) {
         if (this.lengths[i] != 0 && this.lengths[i] < this.minLength) {
            this.minLength = this.lengths[i];
         }
      }

   }

   public final int findSymbol(int code, int len) {
      // Lengths outside minLength to maxLength throw. Inside that range, a linear search returns
      // the symbol with this code and length, or -1.
      if (len >= this.minLength && len <= this.maxLength) {
         for(int i = 0; i < this.lengths.length; ++i) {
            if (this.lengths[i] == len && this.codes[i] == code) {
               return i;
            }
         }

         return -1;
      } else {
         throw new IllegalArgumentException("No codes of such length");
      }
   }

   public final HuffmanCode getCode(int symbol) {
      // A symbol without a code gives code -1 and length 0.
      return new HuffmanCode(this.codes[symbol], this.lengths[symbol]);
   }
}
