/*
 * Builds the batch-solve settings form and turns its text fields into a SolverConfig. The fields
 * are static, so every instance of the panel shares them, and the file chooser listeners write
 * into them directly. The input file controls two things: its phase enables or disables the boards
 * field, and its player count sets stacksPerSolution, which fixes the length of each parsed stack
 * array. createConfig reads all the fields, parsing the boards and stacks here and the two counts
 * as integers.
 */
package app.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class SolverConfigPanel extends JPanel {
	/**
	 * Because these fields are static, their text survives from one panel to the next even when no
	 * previous config is passed in.
	 */
	private static LabeledField 
	iterationsField=new LabeledField(FrequencyCounter.unshift10(new char[]{}), new JTextField()),
	threadsField=new LabeledField(FrequencyCounter.unshift11(new char[]{}), new JTextField());
	static LabeledField inputField=new LabeledField(FrequencyCounter.unshift7(new char[]{}), new JTextField(), "", 150),
	outputField=new LabeledField(FrequencyCounter.unshift12(new char[]{}), new JTextField(), "", 100);
	static LabeledField boardsField=new LabeledField(
			FrequencyCounter.unshift8(new char[]{}),
			new JTextField(),
			"List of boards separated by commas. Leave empty for all 1755 strategically different flops."
			,
			150),
	stacksizesField=new LabeledField(
			FrequencyCounter.unshift9(new char[]{}), 
			new JTextField(), 
			"List of stacksizes in millichips separated by commas. Stacksizes can either be inputed as a single integer for symmetrical stacksizes, or as [btn stack, btn+1 stack, btn+2 stack...] for asymmetrical stacksizes.", 
			150
		);
	private static LabeledField prefixField=new LabeledField(FrequencyCounter.unshift13(new char[]{}), new JTextField(), "", 150);
	private static StorageOptionsPanel optionsPanel=new StorageOptionsPanel();
	/**
	 * Length of each stack array; replaced by the input file's player count whenever a panel is
	 * built or an input file is chosen.
	 */
	static int stacksPerSolution=2;
	public SolverConfigPanel(SolverConfig previous) {
		JPanel fieldPanel=new JPanel();
		fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
		JButton chooseDirButton=new JButton(FrequencyCounter.unshift14(new char[]{}));
		chooseDirButton.addActionListener(new OutputDirChooserListener(this));
		JPanel inputPanel=new JPanel();
		inputPanel.add(inputField);
		JButton chooseInputButton=new JButton(FrequencyCounter.unshift16(new char[]{}));
		chooseInputButton.addActionListener(new InputFileChooserListener(this));
		inputPanel.add(chooseInputButton);
		fieldPanel.add(inputPanel);
		fieldPanel.add(boardsField);
		fieldPanel.add(stacksizesField);
		fieldPanel.add(iterationsField);
		fieldPanel.add(threadsField);
		fieldPanel.add(outputField);
		fieldPanel.add(prefixField);
		JPanel storagePanel=new JPanel(new BorderLayout());
		storagePanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift19(new char[]{})));
		JPanel outputPanel=new JPanel();
		// outputField was already added to fieldPanel above; adding it here moves it, because a
		// Swing component can have only one parent.
		outputPanel.add(outputField);
		outputPanel.add(chooseDirButton);
		add(fieldPanel);
		if(previous!=null) {
			iterationsField.setText(FrequencyCounter.unshift20(new char[]{})+previous.stackCount);
			threadsField.setText(FrequencyCounter.unshift21(new char[]{})+previous.threads);
			outputField.setText(previous.outputFile.toPath().toString());
			inputField.setText(previous.inputFile.toPath().toString());
			// Reuses the previous storage panel so its selection carries over; since the field is
			// static, later panels get this panel too.
			this.optionsPanel=previous.options;
			if(previous.stacksizes!=null) {
				// Rebuilds the comma-separated text from the stored arrays, then cuts off the
				// trailing comma.
				StringBuffer buffer=new StringBuffer(FrequencyCounter.unshift22(new char[]{}));
				for(int[] stacks:(List<int[]>)previous.stacksizes) {
					buffer.append(SolverConfig.formatStacks(stacks)+",");
				}
				if(buffer.length()>0) {
					buffer.setLength(buffer.length()-1);
				}
				stacksizesField.setText(buffer.toString());
			}
		}
		// Runs after inputField is restored, so the player count and the boards field state match
		// the restored file.
		stacksPerSolution=getPlayerCount(getInputFile());
		boardsField.setEnabled(getPhase(getInputFile())>0);
		storagePanel.add(optionsPanel);
		storagePanel.add(outputPanel, BorderLayout.SOUTH);
		add(storagePanel);
	}
	/**
	 * Any exception while reading the state file gives -1.
	 */
	public static int getPlayerCount(File selectedInput) {
		try {
			return StateTree.readStateFile(selectedInput).playerCount;
		} catch (Exception e) {
			return -1;
		}
	}
	public static int getPhase(File selectedInput) {
		try {
			return StateTree.readStateFile(selectedInput).phase;
		} catch (Exception e) {
			return -1;
		}
	}
	static File getInputFile() {
		return new File(inputField.textField.getText());
	}
	private String[] getBoards() {
		// An empty field asks Deck for all distinct triples with no cards excluded and shuffles
		// them, so the jobs run in random order.
		if(boardsField.textField.getText().length()==0) {
			List<Card[]> boards=Deck.distinctTriples(new Card[0]);
			Collections.shuffle(boards);
			String[] result=new String[boards.size()];
			for(int i=0;i<result.length;i++) {
				result[i]=Card.joinCards(boards.get(i));
			}
			return result;
		}
		List<String> boards=new ArrayList<>();
		String[] parts=boardsField.textField.getText().split(",");
		// Blank entries are skipped; for example "a, ,b" gives two boards.
		for(int i=0;i<parts.length;i++) {
			String trimmed=parts[i].trim();
			if(trimmed.length()>0) boards.add(trimmed);
		}
		return boards.toArray(new String[0]);
	}
	/**
	 * Returns the text inside each [...] pair; for example "[1,2],[3,4]" gives "1,2" and "3,4".
	 * The array is sized by the number of '[' characters and filled at each ']'.
	 */
	private static String[] splitBrackets(String text) {
		
		int count=0;
		for(char ch:text.toCharArray()) {
			if(ch=='[') count++;
		}
		String[] result=new String[count];
		int i=0;
		int start=0;
		int cnt=0;
		for(char ch:text.toCharArray()) {
			if(ch=='[') start=i+1;
			if(ch==']') result[cnt++]=text.substring(start, i);
			i++;
		}
		return result;
	}
	/**
	 * Returns null for an empty field, which SolverConfig counts as one stack setting; otherwise
	 * returns a list of int arrays, each stacksPerSolution long.
	 */
	private static List getStacks() {
		if(stacksizesField.textField.getText().trim().length()==0) return null;
		List list=new ArrayList();
		// Bracket form: each group becomes one array, kept only if it holds exactly
		// stacksPerSolution numbers that all parse. With 2 players, "[100,50]" is kept, while
		// "[100]", "[100,x]" and "[1,2,3]" are dropped.
		if(stacksizesField.textField.getText().contains("[")) {
			for(String part:splitBrackets(stacksizesField.textField.getText())) {
				int[] sizes=new int[stacksPerSolution];
				int count=0;
				for(String element:part.split(",")) {
					System.lineSeparator();
					try {
						sizes[count]=Integer.parseInt(element.trim());
						count++;
					}
					catch(Exception parse) {
						parse.printStackTrace();
					}
				}
				if(count==stacksPerSolution && part.split(",").length==count) {list.add(sizes);System.lineSeparator();}
			}
		}
		else {
			// Plain form: each number becomes a symmetric array with every player on that stack.
			// For example, "100,200" with 3 players gives [100,100,100] and [200,200,200]; entries
			// that don't parse are skipped silently.
			for(String element:stacksizesField.textField.getText().split(",")) {
				int[] sizes=new int[stacksPerSolution];
				try{
					Arrays.fill(sizes, Integer.parseInt(element.trim()));
					list.add(sizes);
				}
				catch(Exception e) {
					
				}
			}
		}
		return list;
	}
	public final SolverConfig createConfig() {
		// The iterations and threads fields go through Integer.parseInt, so blank or non-numeric
		// text throws NumberFormatException out of this method.
		return new SolverConfig(prefixField.textField.getText(), getInputFile(), optionsPanel, outputField.textField.getText(), getBoards(), getStacks(), Integer.parseInt(iterationsField.textField.getText()), Integer.parseInt(threadsField.textField.getText()));
	}
}
