package com.veltera.plugins.editor;

import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;

/**
 * Partition scanner of the "__veltera_partitioning" partitioning. It has no rules, so the whole
 * document is one partition of the default content type, the one the source viewer
 * configuration colours, reconciles and completes.
 */
public class VelteraPartitionScanner extends RuleBasedPartitionScanner {
}
