PLOT3D(GRID(-1. .. 1., -1..1, [[1., 0., -1.], [0., 0., 0.], [-1., 0., 1.]],
    COLOUR(RGB, .55, .75, 1.0)),
  CURVES([[-1., -1., 1.2], [-.5, -.5, .45], [0., 0., .2], [.5, .5, .45], [1., 1., 1.2]],
    COLOUR(RGB, 1., 0., 0.)),
  POINTS([-1., 1., -.8], [1., -1., -.8], [0., 0., .5], SYMBOL(CIRCLE)),
  TITLE("saddle"), STYLE(PATCH), AXESLABELS(x, y, z), ORIENTATION(45, 60));
