/*
 * A last-artists tile that reuses the top-artists tile but orders by recently played and reports
 * type `LatestArtist`. It always reports itself as not loaded. Its data is kept in its own static
 * field, shared by all instances until `clearData` sets it to null.
 */
package com.calrazo.homedj.ui.wall;

import com.calrazo.homedj.ui.wall.WallTileBaseView.ControlData;
import java.util.List;

public class WallLastArtistsTileView extends WallTopArtistsTileView{

  private static List<ControlData> _data = null;
  @Override
  protected int OrderBy() {
    return com.calrazo.homedj.Model.OrderBy.RECENTLY_PLAYED;
  }


  @Override
  protected boolean IsLoaded() {
    return false;
  }

@Override
protected List<ControlData> get_Data() {
  return _data;
}

@Override
protected void set_Data(List<ControlData> data) {
  _data = data;
}

@Override
public void clearData() {
  _data = null;
}

@Override
public TileType Type() {
  return TileType.LatestArtist;
}

    
}
