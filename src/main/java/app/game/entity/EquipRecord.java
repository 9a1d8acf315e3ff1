/*
 * Equipment entry: load reads one record from the item record store, chosen by the index
 * ScreenDrawer derives from the data code. It fills the level, the nine slot values and the shared
 * Record fields from record fields 0 to 14. onTypeChanged and onCountChanged then add to slot
 * pairs already loaded, so they expect load to have run, and repeated calls pile onto the earlier
 * totals.
 */
package app.game.entity;

import app.data.RecordData;
import app.draw.GameConfig;
import app.draw.ScreenDrawer;
import game.client.store.RecordFile;

public class EquipRecord extends Record{
	/**等级*/
	private int level;
	/**
	 * Slots come from scattered record fields (slotOne from 1, slotFive from 6, slotTwo from 7 and
	 * so on). onTypeChanged overwrites only slotOne; the other slots are only ever added to.
	 */
	private int slotOne;
	private int slotTwo;
	private int slotThree;
	private int slotFour;
	private int slotFive;
	private int slotSix;
	private int slotSeven;
	private int slotEight;
	private int slotNine;
	
	public EquipRecord(String data){
		this.setData(data);
	}

 public int getSlotOne() {
		return slotOne;
	}
	public int getSlotTwo() {
		return slotTwo;
	}
	public int getSlotThree() {
		return slotThree;
	}
	public int getSlotFour() {
		return slotFour;
	}
	public int getSlotFive() {
		return slotFive;
	}
	public int getSlotSix() {
		return slotSix;
	}
	public int getSlotSeven() {
		return slotSeven;
	}
	public int getSlotNine() {
		return slotNine;
	}
	public int getSlotEight() {
		return slotEight;
	}
	public int getLevel() {
		return level;
	}
	
	/**
	 * The record is picked by the index of this.data, so data must be set first; the constructor
	 * sets it. The store is closed before parsing and only the returned bytes are used afterwards.
	 */
	public void load() {
		RecordData headRCD = new RecordData();
		RecordFile itemMng = new RecordFile();
		itemMng.open(GameConfig.recordItem);
		byte[] itemByte = itemMng.getRecord(ScreenDrawer.getInstance().indexOfCode(this.data));
		itemMng.close();
		itemMng = null;
		headRCD.parse(itemByte);
		headRCD.getField(0);//等级
		// A non-numeric field makes Integer.parseInt throw NumberFormatException, which stops load
		// with the store already closed and earlier setters already applied.
		this.setLevel(Integer.parseInt(headRCD.getField(0)));
		this.setSlotOne(Integer.parseInt(headRCD.getField(1)));
		this.setDescription(headRCD.getField(2));
		this.setRawRecord(headRCD.getField(3));
		this.setLabel(headRCD.getField(4));
		this.setType(Integer.parseInt(headRCD.getField(5)));
		this.setSlotFive(Integer.parseInt(headRCD.getField(6)));
		this.setSlotTwo(Integer.parseInt(headRCD.getField(7)));
		this.setSlotSeven(Integer.parseInt(headRCD.getField(8)));
		this.setSlotThree(Integer.parseInt(headRCD.getField(9)));
		this.setSlotNine(Integer.parseInt(headRCD.getField(10)));
		this.setSlotFour(Integer.parseInt(headRCD.getField(11)));
		this.setSlotEight(Integer.parseInt(headRCD.getField(12)));
		this.setSlotSix(Integer.parseInt(headRCD.getField(13)));
		this.setCount(Integer.parseInt(headRCD.getField(14)));
		// The id is four times the count field, e.g. count 3 gives id 12.
		this.setId(this.getCount()*4);//计算指针
		headRCD.clear();
		headRCD = null;
	}
	
	public void setSlotOne(int slotOne) {
		this.slotOne = slotOne;
	}
	public void setSlotTwo(int slotTwo) {
		this.slotTwo = slotTwo;
	}
	public void setSlotThree(int slotThree) {
		this.slotThree = slotThree;
	}
	public void setSlotFour(int slotFour) {
		this.slotFour = slotFour;
	}
	public void setSlotSix(int slotSix) {
		this.slotSix = slotSix;
	}
	public void setSlotFive(int slotFive) {
		this.slotFive = slotFive;
	}
	public void setSlotSeven(int slotSeven) {
		this.slotSeven = slotSeven;
	}
	public void setSlotNine(int slotNine) {
		this.slotNine = slotNine;
	}
	public void setSlotEight(int slotEight) {
		this.slotEight = slotEight;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	//数据加减
	public void onTypeChanged(int type) {
		this.slotOne = type;
		// tempData is the last digit of type, and comIdx is type / 10 rounded up, choosing the
		// slot pair. E.g. type 23 gives tempData 3 and comIdx 3, so slotSeven gains 3 / 2 = 1 and
		// slotThree gains 3 % 2 = 1.
		int tempData = type % 10;
		int comIdx = 0;
		if(this.slotOne==0){
			comIdx = 0;
		}else if(this.slotOne % 10 == 0){
			comIdx = this.slotOne / 10;
		}else{
			comIdx = this.slotOne / 10 + 1;
		}
		// Odd comIdx gives tempData / 2 to the first slot and tempData % 2 to the second, and even
		// comIdx swaps them. A multiple of 10 such as 20 has tempData 0 and adds nothing; type 0
		// or above 80 reaches default and only sets slotOne.
		switch (comIdx) {
		case 1:
			this.slotFive += tempData / 2;
			this.slotTwo += tempData % 2;
			break;
		case 2:
			this.slotFive += tempData % 2;
			this.slotTwo += tempData / 2;
			break;
		case 3:
			this.slotSeven += tempData / 2;
			this.slotThree += tempData % 2;
			break;
		case 4:
			this.slotSeven += tempData % 2;
			this.slotThree += tempData / 2;
			break;
		case 5:
			this.slotNine += tempData / 2;
			this.slotFour += tempData % 2;
			break;
		case 6:
			this.slotNine += tempData % 2;
			this.slotFour += tempData / 2;
			break;
		case 7:
			this.slotEight += tempData / 2;
			this.slotSix += tempData % 2;
			break;
		case 8:
			this.slotEight += tempData % 2;
			this.slotSix += tempData / 2;
			break;
		default:
			break;
		}
	}
	
	public void onCountChanged(int count) {
		// level is replaced, not added to. Parsing data throws NumberFormatException if it is not
		// a number.
		this.level = count;
		int typeNum = Integer.parseInt(this.getData());
		// The data range chooses the slot pair: 1-100 slotFive/slotTwo, 201-300 slotNine/slotFour,
		// 401-500 slotSeven/slotThree, 601-700 slotEight/slotSix. Any other data, including the
		// 901-965 range that createRecord also builds as EquipRecord, changes only level.
		if (typeNum >= 1 && typeNum <= 100) {
			// Levels 1-10 add level / 2 and level % 2; levels 11-20 use level - 10 with the two
			// parts swapped. E.g. level 7 adds 3 and 1, and level 15 adds 1 and 2. A level outside
			// 1-20 adds nothing.
			if (this.level >= 1 && this.level <= 10) {
				this.slotFive += this.level / 2;
				this.slotTwo += this.level % 2;
			} else if (this.level >= 11 && this.level <= 20) {
				this.slotFive += (this.level - 10) % 2;
				this.slotTwo += (this.level - 10) / 2;
			}
		} else if (typeNum >= 201 && typeNum <= 300) {
			if (this.level >= 1 && this.level <= 10) {
				this.slotNine += this.level / 2;
				this.slotFour += this.level % 2;
			} else if (this.level >= 11 && this.level <= 20) {
				this.slotNine += (this.level - 10) % 2;
				this.slotFour += (this.level - 10) / 2;
			}
		} else if (typeNum >= 401 && typeNum <= 500) {
			if (this.level >= 1 && this.level <= 10) {
				this.slotSeven += this.level / 2;
				this.slotThree += this.level % 2;
			} else if (this.level >= 11 && this.level <= 20) {
				this.slotSeven += (this.level - 10) % 2;
				this.slotThree += (this.level - 10) / 2;
			}
		} else if (typeNum >= 601 && typeNum <= 700) {
			if (this.level >= 1 && this.level <= 10) {
				this.slotEight += this.level / 2;
				this.slotSix += this.level % 2;
			} else if (this.level >= 11 && this.level <= 20) {
				this.slotEight += (this.level - 10) % 2;
				this.slotSix += (this.level - 10) / 2;
			}
		}
	}
}
